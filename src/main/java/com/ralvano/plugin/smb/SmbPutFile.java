/*
 * Uploads one local file to a path on an SMB share. execute opens the local file first, then the
 * remote handle and its output stream, and copies with streamInToOut. It then closes the remote
 * stream, the handle and the local input stream. Each failure path closes what was already opened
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
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

public class SmbPutFile extends SmbBase implements PluginAPI {

    public String getName() {
        return ("smb:putFile");
    }

    public String getDescription() {
        return ("SMB put file to remote host");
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

        // open the local file...
        //
        File fromFile = new File(fromPath);
        FileInputStream in;
        try {
            in = new FileInputStream(fromFile);
        } catch (FileNotFoundException e) {
            throw e;
        }

        // open the file to write too...
        //
        SmbFile smbFile;
        try {
            // Built with isDir false, so a trailing slash on ToPath is dropped. On an IOException
            // the local stream is the only open resource, and it is closed before rethrowing.
            smbFile = makeSmbFile(input, toPath, false);
        } catch (IOException e) {
            try {
                in.close();
            } catch (IOException e1) {
                // ignore
            }
            throw e;
        }
        SmbFileOutputStream out;
        try {
            // If this throws, both the handle and the local stream are closed. The SmbException is
            // then rethrown with ToPath prefixed to its message.
            out = smbFile.openOutputStream();
        } catch (SmbException e) {
            smbFile.close();
            try {
                in.close();
            } catch (IOException e1) {
                // ignore
            }
            throw new SmbException(toPath + ": " + e.getMessage(), e);
        }

        // stream the file...
        //
        try {
            streamInToOut(in, out);
        } catch (IOException e) {
            // Cleanup errors are ignored so that the copy failure is the exception that
            // propagates.
            try {
                out.close();
            } catch (IOException e1) {
                // ignore
            }
            smbFile.close();
            try {
                in.close();
            } catch (IOException e1) {
                // ignore
            }
            throw e;
        }

        // close everything...
        //
        out.close();
        smbFile.close();
        in.close();
    }
}
