/*
 * Deletes a file or directory on an SMB share. execute opens a handle for Path, calls delete and
 * closes the handle whether or not the delete succeeds. Failures are rethrown with Path prefixed
 * to the message.
 */
package com.ralvano.plugin.smb;

import com.ralvano.PluginAPI;
import com.ralvano.runtime.service.data.RunData;
import com.ralvano.runtime.service.data.RunText;
import com.ralvano.schema.interFace.SlpDataField;
import com.ralvano.schema.interFace.SlpFieldContainer;
import com.ralvano.schemagen.interFace.FieldType;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class SmbRemove extends SmbBase implements PluginAPI {

    public String getName() {
        return ("smb:remove");
    }

    public String getDescription() {
        return ("SMB remove file or directory at remote host");
    }

    //---- define inputs and outputs ----

    public void configureIO(SlpFieldContainer input, SlpFieldContainer output) {
        addConnectionFields(input);
        input.getFields().add(SlpDataField.newInstanceRO(PATH, FieldType.TEXT, true, false));
    }

    public void execute(RunData input, RunData output) throws Exception {

        String path = ((RunText)input.getElement(PATH)).getValue();

        // open the smb file or dir...
        //
        SmbFile smbFile = makeSmbFile(input, path, null);
        // The handle was made with isDir null, so the URL keeps whatever trailing slash Path has,
        // if any.
        try {
            smbFile.delete();
        } catch (SmbException e) {
            smbFile.close();
            throw new SmbException(path + ": " + e.getMessage(), e);
        }

        // close everything...
        //
        smbFile.close();
    }
}
