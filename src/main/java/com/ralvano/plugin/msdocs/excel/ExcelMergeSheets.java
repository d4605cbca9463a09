/*
 * Combines the sheets of one or more binary .xls workbooks into one new workbook and returns it as
 * bytes. execute parses each input in turn and collects its sheets. It then passes each sheet to
 * addSheetToWorkbook, which copies rows, values and styles into a new sheet of the same name. A
 * style map shared by all those calls lets cells that had the same style in the same source
 * workbook share one copied style.
 */
package com.ralvano.plugin.msdocs.excel;

import com.ralvano.PluginAPI;
import com.ralvano.runtime.service.data.RunBinary;
import com.ralvano.runtime.service.data.RunBinaryList;
import com.ralvano.runtime.service.data.RunBoolean;
import com.ralvano.runtime.service.data.RunData;
import com.ralvano.schema.data.SlpBoolean;
import com.ralvano.schema.interFace.SlpDataField;
import com.ralvano.schema.interFace.SlpField;
import com.ralvano.schema.interFace.SlpFieldContainer;
import com.ralvano.schemagen.interFace.FieldType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;

public class ExcelMergeSheets implements PluginAPI
{
  private static final String
    SHEETS = "Sheets",
    AUTORESIZE = "AutoResize",
    XLS = "Xls";

  @Override
  public String getName()
  {
    return "excel:mergeSheets";
  }

  @Override
  public String getDescription()
  {
    return "Merge Excel sheets";
  }

  @Override
  public void configureIO(SlpFieldContainer input, SlpFieldContainer output)
  {
    // Sheets is a required list of binaries, one serialized workbook per element; AutoResize is
    // optional and defaults to false.
    input.getFields().add(SlpField.newInstanceRO(SHEETS, FieldType.BINARY, true, true));
    SlpDataField autoResize = (SlpDataField)SlpField.newInstanceRO(AUTORESIZE, FieldType.BOOLEAN, false, false);
    autoResize.setDefaultValue(new SlpBoolean(false));
    input.getFields().add(autoResize);

    output.getFields().add(SlpField.newInstanceRO(XLS, FieldType.BINARY, true, false));
  }

  @Override
  public void execute(RunData input, RunData output)
    throws Exception
  {
    byte[][] sheetsBinary = ((RunBinaryList)input.getElement(SHEETS)).getValues();
    RunBoolean autoResizeElem = (RunBoolean)input.getElement(AUTORESIZE);
    // A missing AutoResize element counts as false, matching the declared default.
    boolean autoResize = autoResizeElem != null && autoResizeElem.getValue();
    List<HSSFSheet> sheets = new ArrayList<HSSFSheet>();
    for (int i = 0; i < sheetsBinary.length; i++)
    {
      ByteArrayInputStream in = new ByteArrayInputStream(sheetsBinary[i]);
      HSSFWorkbook workbook;
      try
      {
        workbook = new HSSFWorkbook(in);
      }
      catch (IOException ioe)
      {
        throw new IOException("Error reading sheet at index " + i + ": " + ioe.getMessage());
      }
      // Sheets keep their source order: all sheets of input 0, then those of input 1, and so on,
      // which is also the order of the merged result.
      int sheetCount = workbook.getNumberOfSheets();
      for (int s = 0; s < sheetCount; s++)
        sheets.add(workbook.getSheetAt(s));
      try
      {
        workbook.close();
      }
      catch (IOException ioe)
      {
      }
    }

    HSSFWorkbook newWorkbook = new HSSFWorkbook();
    // one new style for each style of a source workbook, as a workbook holds at most 4000
    Map<List<Object>, HSSFCellStyle> newStyles = new HashMap<List<Object>, HSSFCellStyle>();
    for (HSSFSheet sheet : sheets)
      addSheetToWorkbook(newWorkbook, sheet, autoResize, newStyles);

    ByteArrayOutputStream buf = new ByteArrayOutputStream(50000);
    try
    {
      newWorkbook.write(buf);
    }
    finally
    {
      try
      {
        newWorkbook.close();
      }
      catch (IOException ioe)
      {
      }
    }
    output.setElement(XLS, new RunBinary(buf.toByteArray()));
  }

  private void addSheetToWorkbook(HSSFWorkbook newWorkbook, HSSFSheet sheet, boolean autoResize,
    Map<List<Object>, HSSFCellStyle> newStyles)
  {
    // The copy keeps the source sheet name; POI's createSheet refuses a name the workbook already
    // has, so two inputs with equally named sheets make the merge fail.
    HSSFSheet newSheet = newWorkbook.createSheet(sheet.getSheetName());
    Iterator<Row> rowIter = sheet.iterator();
    int cellIndex = 0;
    while (rowIter.hasNext())
    {
      Row row = rowIter.next();
      // Reusing the source row number keeps gaps, since rows never filled in the source are not
      // iterated and stay absent at the same positions.
      Row newRow = newSheet.createRow(row.getRowNum());
      Iterator<Cell> cellIter = row.iterator();
      cellIndex = 0;
      while (cellIter.hasNext())
      {
        Cell cell = cellIter.next();
        cellIndex = cell.getColumnIndex();
        Cell newCell = newRow.createCell(cellIndex++, cell.getCellType());
        // The key pairs the source workbook object with the style index, so index 5 in two inputs
        // gets two copies, while all cells using index 5 within one input reuse the first copy.
        List<Object> styleKey = Arrays.asList(sheet.getWorkbook(), cell.getCellStyle().getIndex());
        HSSFCellStyle newStyle = newStyles.get(styleKey);
        if (newStyle == null)
        {
          newStyle = newWorkbook.createCellStyle();
          newStyle.cloneStyleFrom(cell.getCellStyle());
          newStyles.put(styleKey, newStyle);
        }
        newCell.setCellStyle(newStyle);
        // Only numeric, string, boolean and formula values are copied; blank and error cells keep
        // just their type and style, and formulas are copied as text without a cached result.
        switch (cell.getCellType())
        {
        case NUMERIC:
          newCell.setCellValue(cell.getNumericCellValue());
          break;
        case STRING:
          newCell.setCellValue(cell.getStringCellValue());
          break;
        case BOOLEAN:
          newCell.setCellValue(cell.getBooleanCellValue());
          break;
        case FORMULA:
          newCell.setCellFormula(cell.getCellFormula());
          break;
        }
      }
    }
    // cellIndex is reset for each row, so it ends one past the column of the last cell of the last
    // row: a last cell in column D (index 3) gives 4, and columns 0 to 3 are autosized.
    if (autoResize && cellIndex > 0)
      for (int i = 0; i < cellIndex; i++)
        newSheet.autoSizeColumn(i);
  }
}
