/*
 * Lists a remote directory over SFTP and returns one record per entry. configureIO declares the
 * connection fields, a Directory input and a List output container. The four fields of that
 * container use the same keys that execute writes into each record. execute connects through
 * SshBase and turns every entry from ls into a RunData added to a RunDataList. It closes the
 * connection and only then publishes the list.
 */
package com.ralvano.plugin.ssh;

import com.jcraft.jsch.ChannelSftp;
import com.ralvano.PluginAPI;
import com.ralvano.runtime.service.data.RunBoolean;
import com.ralvano.runtime.service.data.RunData;
import com.ralvano.runtime.service.data.RunDataList;
import com.ralvano.runtime.service.data.RunInteger;
import com.ralvano.runtime.service.data.RunText;
import com.ralvano.schema.interFace.SlpDataField;
import com.ralvano.schema.interFace.SlpField;
import com.ralvano.schema.interFace.SlpFieldContainer;
import com.ralvano.schemagen.interFace.FieldType;

import java.util.List;
import java.util.Vector;

public class SftpListDir extends SshBase implements PluginAPI {
	/**
	 * These output keys are shared by addDirListFields and execute, so the declared schema and the
	 * written records must stay in step.
	 */
	private static final String LIST = "List";
	private static final String NAME = "Name";
	private static final String SIZE = "Size";
	private static final String IS_FILE = "IsFile";
	private static final String IS_DIR = "IsDirectory";

	@Override
	public String getName() {
		return "sftp:listDir";
	}

	@Override
	public String getDescription() {
		return "SFTP list directory at remote host";
	}

	@Override
	public void configureIO(SlpFieldContainer input, SlpFieldContainer output) {
		addConnectionFields(input);
		input.getFields().add(SlpDataField.newInstanceRO(DIRECTORY, FieldType.TEXT, true, false));
		addDirListFields(output);
	}

	private void addDirListFields(SlpFieldContainer output) {
		SlpFieldContainer list = SlpFieldContainer.newInstanceRO(LIST, true, true);
		final List<SlpField> fields = list.getFields();
		fields.add(SlpDataField.newInstanceRO(NAME, FieldType.TEXT, true, false));
		fields.add(SlpDataField.newInstanceRO(SIZE, FieldType.INTEGER, true, false));
		fields.add(SlpDataField.newInstanceRO(IS_FILE, FieldType.BOOLEAN, true, false));
		fields.add(SlpDataField.newInstanceRO(IS_DIR, FieldType.BOOLEAN, true, false));
		output.getFields().add(list);
	}

	@Override
	public void execute(RunData input, RunData output) throws Exception {
		ChannelSftp channel = (ChannelSftp)openChannel(input, "sftp");
		String directory = ((RunText)input.getElement(DIRECTORY)).getValue();
		RunDataList list = new RunDataList();
		try {
			channel.connect();
			@SuppressWarnings("unchecked")
			Vector<ChannelSftp.LsEntry> vector = channel.ls(directory);
			// Each entry becomes a separate record in the order ls returned it, and an empty
			// listing still produces an empty list.
			for (int i = 0; i < vector.size(); i++) {
				ChannelSftp.LsEntry entry = vector.elementAt(i);
				RunData runData = new RunData();
				runData.setElement(NAME, new RunText(entry.getFilename()));
				runData.setElement(SIZE, new RunInteger(entry.getAttrs().getSize()));
				// IsFile and IsDirectory come from two separate attribute checks. An entry that is
				// neither a regular file nor a directory therefore gets false for both.
				runData.setElement(IS_FILE, new RunBoolean(entry.getAttrs().isReg()));
				runData.setElement(IS_DIR, new RunBoolean(entry.getAttrs().isDir()));
				list.addContainer(runData);
			}
		} finally {
			closeChannel(channel);
		}
		// This is set after the finally block, so List is written only when the whole listing
		// succeeded. If any step threw, no List is written.
		output.setElement(LIST, list);
	}
}
