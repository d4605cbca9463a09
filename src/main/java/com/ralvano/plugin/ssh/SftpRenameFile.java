/*
 * Renames a file on the remote host over SFTP as a workflow plugin step. configureIO declares the
 * connection fields and the FromFile and ToFile paths. execute opens the session and channel
 * through SshBase and reads both paths. It then connects the channel, issues the rename and always
 * closes the channel and session afterwards.
 */
package com.ralvano.plugin.ssh;

import com.jcraft.jsch.ChannelSftp;
import com.ralvano.PluginAPI;
import com.ralvano.runtime.service.data.RunData;
import com.ralvano.runtime.service.data.RunText;
import com.ralvano.schema.interFace.SlpDataField;
import com.ralvano.schema.interFace.SlpFieldContainer;
import com.ralvano.schemagen.interFace.FieldType;

public class SftpRenameFile extends SshBase implements PluginAPI {
	@Override
	public String getName() {
		return "sftp:renameFile";
	}

	@Override
	public String getDescription() {
		return "SFTP rename file at remote host";
	}

	@Override
	public void configureIO(SlpFieldContainer input, SlpFieldContainer output) {
		addConnectionFields(input);
		input.getFields().add(SlpDataField.newInstanceRO(FROM_FILE, FieldType.TEXT, true, false));
		input.getFields().add(SlpDataField.newInstanceRO(TO_FILE, FieldType.TEXT, true, false));
	}

	@Override
	public void execute(RunData input, RunData output) throws Exception {
		ChannelSftp channel = (ChannelSftp)openChannel(input, "sftp");
		String fromFile = ((RunText)input.getElement(FROM_FILE)).getValue();
		String toFile = ((RunText)input.getElement(TO_FILE)).getValue();
		
		try {
			channel.connect();
			// Both paths are on the remote side, so no file content is transferred.
			channel.rename(fromFile, toFile);
		} finally {
			closeChannel(channel);
		}
	}
}
