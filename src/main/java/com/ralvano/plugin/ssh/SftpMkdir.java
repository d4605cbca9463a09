/*
 * Creates one directory on the remote host over SFTP as a workflow plugin step. configureIO adds
 * the connection fields and a Directory path. execute opens a session and an sftp channel through
 * SshBase, connects the channel and issues mkdir. It closes the channel and session whether or not
 * the call failed.
 */
package com.ralvano.plugin.ssh;

import com.jcraft.jsch.ChannelSftp;
import com.ralvano.PluginAPI;
import com.ralvano.runtime.service.data.RunData;
import com.ralvano.runtime.service.data.RunText;
import com.ralvano.schema.interFace.SlpDataField;
import com.ralvano.schema.interFace.SlpFieldContainer;
import com.ralvano.schemagen.interFace.FieldType;

public class SftpMkdir extends SshBase implements PluginAPI {
	@Override
	public String getName() {
		return "sftp:mkDir";
	}

	@Override
	public String getDescription() {
		return "SFTP make directory at remote host";
	}

	@Override
	public void configureIO(SlpFieldContainer input, SlpFieldContainer output) {
		addConnectionFields(input);
		input.getFields().add(SlpDataField.newInstanceRO(DIRECTORY, FieldType.TEXT, true, false));
	}

	@Override
	public void execute(RunData input, RunData output) throws Exception {
		ChannelSftp channel = (ChannelSftp)openChannel(input, "sftp");
		String directory = ((RunText)input.getElement(DIRECTORY)).getValue();
		try {
			// openChannel connects only the session, so the channel itself must be connected
			// before any SFTP command.
			channel.connect();
			channel.mkdir(directory);
		} finally {
			closeChannel(channel);
		}
	}
}
