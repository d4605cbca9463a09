package com.ralvano.plugin.smb;

import com.ralvano.runtime.service.data.RunData;
import com.ralvano.runtime.service.data.RunElement;
import com.ralvano.runtime.service.data.RunInteger;
import com.ralvano.runtime.service.data.RunText;
import com.ralvano.schema.interFace.SlpDataField;
import com.ralvano.schema.interFace.SlpField;
import com.ralvano.schema.interFace.SlpFieldContainer;
import com.ralvano.schemagen.interFace.FieldType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Properties;

import jcifs.CIFSContext;
import jcifs.Credentials;
import jcifs.config.PropertyConfiguration;
import jcifs.context.BaseContext;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbFile;

public class SmbBase {

    //properties..
    protected static final int DEFAULT_PORT = 445;
    protected static final int BUFFER_SIZE = 100 * 1024;

    //connection names..
    private static final String CONNECTION = "Connection";
    /**
     * Element names inside the Connection container; addConnectionFields declares them, and
     * makeSmbFile and getContext read them back by these same strings.
     */
    private static final String SERVER = "Server";
    private static final String PORT = "Port";
    private static final String USER = "User";
    private static final String DOMAIN = "Domain";
    private static final String PASSWORD = "Password";
    private static final String SHARE_NAME = "ShareName";

    // command names (make available to derived java classes)
    protected static final String FROM_PATH = "FromPath";
    protected static final String TO_PATH = "ToPath";
    protected static final String DIR_PATH = "DirPath";
    protected static final String PATH = "Path";

    /**
     * The third flag is true for Server, User and ShareName, which are later cast and used without
     * a null check. It is false for Port, Domain and Password, which the readers treat as possibly
     * absent.
     */
    protected void addConnectionFields(SlpFieldContainer input) {
        SlpFieldContainer connection = SlpFieldContainer.newInstanceRO(CONNECTION, true, false);
        List<SlpField> fields = connection.getFields();
        fields.add(SlpDataField.newInstanceRO(SERVER, FieldType.TEXT, true, false));
        fields.add(SlpDataField.newInstanceRO(PORT, FieldType.INTEGER, false, false));
        fields.add(SlpDataField.newInstanceRO(USER, FieldType.TEXT, true, false));
        fields.add(SlpDataField.newInstanceRO(DOMAIN, FieldType.TEXT, false, false));
        fields.add(SlpDataField.newInstanceROHidden(PASSWORD, FieldType.TEXT, false, false));
        fields.add(SlpDataField.newInstanceRO(SHARE_NAME, FieldType.TEXT, true, false));
        input.getFields().add(connection);
    }

    protected SmbFile makeSmbFile(RunData input, String filePath, Boolean isDir) throws Exception {

        // path to smb url...
        //
        input = input.getSingularContainer(CONNECTION);
        // From here on, input is the Connection container rather than the whole step input, and
        // getContext receives that container too.
        String server = ((RunText)input.getElement(SERVER)).getValue();
        int port = DEFAULT_PORT;
        RunElement portElem = input.getElement(PORT);
        if (portElem != null) {
            port = ((RunInteger)portElem).getValue().intValue();
        }
        String shareName = ((RunText)input.getElement(SHARE_NAME)).getValue();
        String smbString =
                "smb://" + server + ":" + port + "/" + shareName + "/" + filePath.replaceAll("\\\\", "/");
        // isDir true adds a trailing slash if one is missing, false strips a single trailing
        // slash, and null leaves the URL exactly as built.
        if (isDir != null) {
            if (isDir) {
                if (!smbString.endsWith("/")) {
                    smbString += "/";
                }
            } else {
                if (smbString.endsWith("/")) {
                    smbString = smbString.substring(0, smbString.length() - 1);
                }
            }
        }

        // make the smb file handle...
        //
        SmbFile smbFile = new SmbFile(smbString, getContext(input));

        // open the connection...
        //
        try {
            // Connecting here makes host and credential errors surface in this call. On failure
            // the handle is closed before the exception is rethrown, so callers get either a
            // connected handle they own or an exception.
            smbFile.connect();
        } catch (IOException ioe) {
            smbFile.close();
            throw ioe;
        }

        // return...
        //
        return (smbFile);
    }

    /**
     * Expects the Connection container, not the whole input. A missing Domain element leaves the
     * domain null, and a missing Password element gives an empty password.
     */
    private CIFSContext getContext(RunData input) throws Exception {

        String user = ((RunText)input.getElement(USER)).getValue();
        String domain = null;
        RunText domainElem = (RunText)input.getElement(DOMAIN);
        if (domainElem != null) {
            domain = domainElem.getValue();
        }
        String password = "";
        RunElement passwordElem = input.getElement(PASSWORD);
        if (passwordElem != null) {
            password = ((RunText)passwordElem).getValue();
        }

        Credentials creds = new NtlmPasswordAuthenticator(domain, user, password);
        // Each call builds a new context from an empty Properties set, so jcifs defaults apply and
        // every handle gets its own context.
        return new BaseContext(new PropertyConfiguration(new Properties())).withCredentials(creds);
    }

    /**
     * Copies until read returns -1. A read of zero bytes writes nothing and loops again. Neither
     * stream is flushed or closed here, so the caller keeps ownership of both.
     */
    protected void streamInToOut(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[BUFFER_SIZE];
        int len;
        while ((len = in.read(buf)) >= 0) {
            out.write(buf, 0, len);
        }
    }
}
