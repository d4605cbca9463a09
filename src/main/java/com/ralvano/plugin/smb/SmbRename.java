/*
 * Renames a file or directory on an SMB share. execute makes two handles from the same connection
 * settings, one for FromPath and one for ToPath. It calls renameTo on the first with the second as
 * the target, then closes both on success or failure.
 */
package com.ralvano.plugin.smb;

import com.ralvano.PluginAPI;
import com.ralvano.runtime.service.data.RunData;
import com.ralvano.runtime.service.data.RunText;
import com.ralvano.schema.interFace.SlpDataField;
import com.ralvano.schema.interFace.SlpFieldContainer;
import com.ralvano.schemagen.interFace.FieldType;

import java.io.IOException;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class SmbRename extends SmbBase implements PluginAPI {

    public String getName() {
        return ("smb:rename");
    }

    public String getDescription() {
        return ("SMB rename file or directory at remote host");
    }

    //---- define inputs and outputs ----

    public void configureIO(SlpFieldContainer input, SlpFieldContainer output) {
        addConnectionFields(input);
        input.getFields().add(SlpDataField.newInstanceRO(FROM_PATH, FieldType.TEXT, true, false));
        input.getFields().add(SlpDataField.newInstanceRO(TO_PATH, FieldType.TEXT, true, false));
    }

    public void execute(RunData input, RunData output) throws Exception {

        String fromPath = ((RunText)input.getElement(FROM_PATH)).getValue();
        String toPath = ((RunText)input.getElement(TO_PATH)).getValue();

        // open the smb files...
        //
        SmbFile fromFile = makeSmbFile(input, fromPath, null);
        SmbFile toFile;
        try {
            // Both handles are built with isDir null, so each path keeps its own trailing slash.
            // If this second handle fails with an IOException, only the first is open, and it is
            // closed before rethrowing.
            toFile = makeSmbFile(input, toPath, null);
        } catch (IOException e) {
            fromFile.close();
            throw e;
        }
        try {
            fromFile.renameTo(toFile);
        } catch (SmbException e) {
            toFile.close();
            fromFile.close();
            // The rethrown message names both paths. For example, a.txt->b.txt: is followed by the
            // library's own message.
            throw new SmbException(fromPath + "->" + toPath + ": " + e.getMessage(), e);
        }

        // close everything...
        //
        toFile.close();
        fromFile.close();
    }
}
