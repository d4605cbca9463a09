/*
 * Downloads one file from an SMB share to a local path. execute opens the remote file through
 * makeSmbFile, creates the local file and copies with streamInToOut. It then closes the output
 * stream, the input stream and the handle. Each failure path closes whatever was already opened
 * before rethrowing.
 */
package com.ralvano.plugin.smb;

import com.ralvano.PluginAPI;
import com.ralvano.runtime.service.data.RunData;
import com.ralvano.runtime.service.data.RunText;
import com.ralvano.schema.interFace.SlpDataField;
import com.ralvano.schema.interFace.SlpFieldContainer;
import com.ralvano.schemagen.interFace.FieldType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

public class SmbGetFile extends SmbBase implements PluginAPI {

    public String getName() {
        return ("smb:getFile");
    }

    public String getDescription() {
        return ("SMB get file from remote host");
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

        // open the smb file...
        //
        SmbFile smbFile = makeSmbFile(input, fromPath, false);
        // The handle is built with isDir false, so a trailing slash on FromPath is dropped. If
        // opening the stream fails, the error is rethrown with FromPath prefixed to the message.
        SmbFileInputStream in;
        try {
            in = smbFile.openInputStream();
        } catch (SmbException e) {
            smbFile.close();
            throw new SmbException(fromPath + ": " + e.getMessage(), e);
        }

        // open the file to write too...
        //
        File toFile = new File(toPath);
        FileOutputStream out;
        try {
            // Creates the local file or truncates an existing one. No parent directories are made,
            // so a missing local folder fails here.
            out = new FileOutputStream(toFile);
        } catch (FileNotFoundException e) {
            try {
                in.close();
            } catch (IOException e1) {
                // ignore
            }
            smbFile.close();
            throw e;
        }

        // stream the file...
        //
        try {
            streamInToOut(in, out);
        } catch (IOException e) {
            // Closes in reverse order of opening. Close errors during cleanup are ignored so that
            // the copy failure is the exception that propagates.
            try {
                out.close();
            } catch (IOException e1) {
                // ignore
            }
            try {
                in.close();
            } catch (IOException e1) {
                // ignore
            }
            smbFile.close();
            throw e;
        }

        // close everything...
        //
        out.close();
        in.close();
        smbFile.close();
    }
}
