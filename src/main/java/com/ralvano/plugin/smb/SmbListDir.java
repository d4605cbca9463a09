/*
 * Lists the entries of a directory on an SMB share and returns them as a List of records with
 * Path, Size, IsFile and IsDirectory. configureIO declares the Connection input, DirPath and the
 * output List container. execute opens the directory with a trailing slash and reads its children
 * with listFiles. It fills one record per child before setting the list on the output.
 */
package com.ralvano.plugin.smb;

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

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class SmbListDir extends SmbBase implements PluginAPI {

    private static final String LIST = "List";
    /**
     * Hides the inherited PATH, which has the same string value; here it names an element of each
     * output record.
     */
    private static final String PATH = "Path";
    private static final String SIZE = "Size";
    private static final String IS_FILE = "IsFile";
    private static final String IS_DIR = "IsDirectory";

    public String getName() {
        return ("smb:listDir");
    }

    public String getDescription() {
        return ("SMB list directory at remote host");
    }

    //---- define inputs and outputs ----

    public void configureIO(SlpFieldContainer input, SlpFieldContainer output) {
        addConnectionFields(input);
        input.getFields().add(SlpDataField.newInstanceRO(DIR_PATH, FieldType.TEXT, true, false));
        addDirListFields(output);
    }

    private void addDirListFields(SlpFieldContainer output) {
        SlpFieldContainer list = SlpFieldContainer.newInstanceRO(LIST, true, true);
        List<SlpField> fields = list.getFields();
        fields.add(SlpDataField.newInstanceRO(PATH, FieldType.TEXT, true, false));
        fields.add(SlpDataField.newInstanceRO(SIZE, FieldType.INTEGER, true, false));
        fields.add(SlpDataField.newInstanceRO(IS_FILE, FieldType.BOOLEAN, true, false));
        fields.add(SlpDataField.newInstanceRO(IS_DIR, FieldType.BOOLEAN, true, false));
        output.getFields().add(list);
    }

    public void execute(RunData input, RunData output) throws Exception {

        String dir = ((RunText)input.getElement(DIR_PATH)).getValue();

        // open the smb dir...
        //
        SmbFile smbFile = makeSmbFile(input, dir, true);
        SmbFile[] fileList;
        try {
            // A listing failure is rethrown with DirPath prefixed to the message. At this point
            // only the directory handle exists, so only it is closed.
            fileList = smbFile.listFiles();
        } catch (SmbException e) {
            smbFile.close();
            throw new SmbException(dir + ": " + e.getMessage(), e);
        }

        // build the list...
        //
        RunDataList list = new RunDataList();
        try {
            // An empty directory yields an empty list, which is still set on the output. Path
            // holds the entry's name as jcifs reports it, and Size comes from the long returned by
            // length().
            for (SmbFile file : fileList) {
                RunData runData = new RunData();
                runData.setElement(PATH, new RunText(file.getName()));
                runData.setElement(SIZE, new RunInteger(file.length()));
                runData.setElement(IS_FILE, new RunBoolean(file.isFile()));
                runData.setElement(IS_DIR, new RunBoolean(file.isDirectory()));
                list.addContainer(runData);
            }
        } finally {
            // close everything, the listed files too...
            //
            for (SmbFile file : fileList) {
                file.close();
            }
            smbFile.close();
        }
        output.setElement(LIST, list);
    }
}
