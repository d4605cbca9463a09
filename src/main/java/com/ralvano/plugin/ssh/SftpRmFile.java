/*
 * Deletes one file on the remote host over SFTP as a workflow plugin step. configureIO adds the
 * connection fields and a single File path. execute opens the session and channel through SshBase,
 * connects the channel and calls rm. It closes the channel and session in a finally block.
 */
package com.ralvano.plugin.ssh;

import com.jcraft.jsch.ChannelSftp;
import com.ralvano.PluginAPI;
import com.ralvano.runtime.service.data.RunData;
import com.ralvano.runtime.service.data.RunText;
import com.ralvano.schema.interFace.SlpDataField;
import com.ralvano.schema.interFace.SlpFieldContainer;
import com.ralvano.schemagen.interFace.FieldType;

public class SftpRmFile extends SshBase implements PluginAPI {
	@Override
	public String getName() {
		return "sftp:rmFile";
	}

	@Override
	public String getDescription() {
		return "SFTP remove file at remote host";
	}

	@Override
	public void configureIO(SlpFieldContainer input, SlpFieldContainer output) {
		addConnectionFields(input);
		// Only one path is involved here, so the single File key is used rather than FromFile and
		// ToFile.
		input.getFields().add(SlpDataField.newInstanceRO(FILE, FieldType.TEXT, true, false));
	}

	@Override
	public void execute(RunData input, RunData output) throws Exception {
		ChannelSftp channel = (ChannelSftp)openChannel(input, "sftp");
		String file = ((RunText)input.getElement(FILE)).getValue();

		try {
			channel.connect();
			channel.rm(file);
		} finally {
			closeChannel(channel); 
		}
	}
}
