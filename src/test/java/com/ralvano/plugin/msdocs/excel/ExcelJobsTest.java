/*
 * Drives the Excel write, read and merge jobs through Runs.run, using files in a JUnit temporary
 * directory, and checks the resulting .xls files with Apache POI's HSSF classes. Inputs take the
 * runner's form: NAME:TYPE gives a list field its shape, NAME.ROW.FIELD=VALUE fills a row, and Xls
 * names the file. Some tests build workbooks directly and store them with save, to get skipped
 * cells, a formula or a large block of values. An expected exit status of 1 marks a refused input,
 * and the test then checks the message in the printed text.
 */
package com.ralvano.plugin.msdocs.excel;

import static com.ralvano.Runs.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Excel jobs, each started as the runner starts it from the shell. */
class ExcelJobsTest
{
  private static final String
    WRITE = ExcelWrite.class.getName(),
    READ = ExcelRead.class.getName(),
    MERGE = ExcelMergeSheets.class.getName();

  @TempDir
  Path dir;

  /**
   * Gives the absolute path of name in the temporary directory, as passed in Xls= and Sheets=
   * arguments.
   */
  private String file(String name)
  {
    return dir.resolve(name).toString();
  }

  private void save(HSSFWorkbook workbook, String name) throws Exception
  {
    try (FileOutputStream out = new FileOutputStream(file(name)))
    {
      workbook.write(out);
    }
  }

  /**
   * getSheet gives null for a name the workbook lacks, so a caller's getRow would then fail with a
   * NullPointerException.
   */
  private static Sheet sheet(String path, String name) throws Exception
  {
    try (HSSFWorkbook workbook = new HSSFWorkbook(new FileInputStream(path)))
    {
      return workbook.getSheet(name);
    }
  }

  @Test
  void writeMakesSheetFromRows() throws Exception
  {
    // Headings replace the field names in row 0, so row 2 holds the second input row, Bob and 7.
    // POI returns every number as a double, hence 7.0.
    run(0, WRITE, "Inputs.Name:TEXT", "Inputs.Age:INTEGER", "Inputs.0.Name=Ann", "Inputs.0.Age=41",
      "Inputs.1.Name=Bob", "Inputs.1.Age=7", "Headings=Who", "Headings=Years", "SheetName=People", "AutoResize=true",
      "Xls=" + file("people.xls"));
    Sheet sheet = sheet(file("people.xls"), "People");
    assertEquals("Who", sheet.getRow(0).getCell(0).getStringCellValue());
    assertEquals("Years", sheet.getRow(0).getCell(1).getStringCellValue());
    assertEquals("Bob", sheet.getRow(2).getCell(0).getStringCellValue());
    assertEquals(7.0, sheet.getRow(2).getCell(1).getNumericCellValue());
  }

  @Test
  void writePlainListGivesOneColumnUnderElement() throws Exception
  {
    // A plain list has no field names, so its single column is headed Element; row 1 holds 5 and
    // row 2 holds 6.
    run(0, WRITE, "Inputs:INTEGER", "Inputs=5", "Inputs=6", "SheetName=Numbers", "Xls=" + file("numbers.xls"));
    Sheet sheet = sheet(file("numbers.xls"), "Numbers");
    assertEquals("Element", sheet.getRow(0).getCell(0).getStringCellValue());
    assertEquals(6.0, sheet.getRow(2).getCell(0).getNumericCellValue());
  }

  @Test
  void writeRefusesHeadingsThatDoNotMatchTheFields()
  {
    // One field against two headings gives exit status 1, and the message states both counts.
    String out = run(1, WRITE, "Inputs.Name:TEXT", "Inputs.0.Name=Ann", "Headings=A", "Headings=B");
    assertTrue(out.contains("XLS headings mismatch: 1 fields but 2 headings"), out);
  }

  @Test
  void readGivesBackEveryTypeAsWritten() throws Exception
  {
    // The bytes 0, 1, 2 and 255 base64-encode to AAEC/w==, which is how the BINARY output is
    // printed back.
    Files.write(dir.resolve("data.bin"), new byte[] {0, 1, 2, (byte)255});
    run(0, WRITE, "Inputs.T:TEXT", "Inputs.I:INTEGER", "Inputs.D:DECIMAL", "Inputs.B:BOOLEAN",
      "Inputs.W:DATE_TIME", "Inputs.X:BINARY", "Inputs.0.T=Ann", "Inputs.0.I=-41", "Inputs.0.D=2.5", "Inputs.0.B=true",
      "Inputs.0.W=2026-12-10T09:30", "Inputs.0.X=" + file("data.bin"), "SheetName=All", "Xls=" + file("all.xls"));
    String out = run(0, READ, "Rows.T:TEXT", "Rows.I:INTEGER", "Rows.D:DECIMAL", "Rows.B:BOOLEAN",
      "Rows.W:DATE_TIME", "Rows.X:BINARY", "SheetName=All", "Xls=" + file("all.xls"));
    // The trailing empty string makes endsWith require that these are the last printed lines, in
    // declared field order, each ended by a line separator.
    assertTrue(out.endsWith(String.join(System.lineSeparator(), "Rows.0.T=Ann", "Rows.0.I=-41", "Rows.0.D=2.5",
      "Rows.0.B=true", "Rows.0.W=2026-12-10T09:30", "Rows.0.X=AAEC/w==", "")), out);
  }

  @Test
  void readWithoutRowHeadingsTakesTheFirstRowAsData()
  {
    run(0, WRITE, "Inputs:TEXT", "Inputs=Ann", "Xls=" + file("names.xls"));
    // With ContainsRowHeadings=false, the Element heading row that was written becomes row 0 and
    // Ann becomes row 1.
    String out = run(0, READ, "Rows.Name:TEXT", "ContainsRowHeadings=false", "Xls=" + file("names.xls"));
    assertTrue(out.contains("Rows.0.Name=Element") && out.contains("Rows.1.Name=Ann"), out);
  }

  @Test
  void readRefusesWhatDoesNotFitItsFields()
  {
    String xls = "Xls=" + file("people.xls");
    run(0, WRITE, "Inputs.Name:TEXT", "Inputs.Age:TEXT", "Inputs.0.Name=Ann", "Inputs.0.Age=old", xls);
    // The messages count from 1: row 2 is the first data row under the headings, and cell 2 is the
    // Age column holding old.
    assertTrue(run(1, READ, "Rows.Name:TEXT", "SheetName=Other", xls).contains("Sheet 'Other' does not exist"));
    assertTrue(run(1, READ, "Rows.Name:TEXT", xls).contains("More cells than output fields at row 2"));
    assertTrue(run(1, READ, "Rows.A:TEXT", "Rows.B:TEXT", "Rows.C:TEXT", xls)
      .contains("Fewer cells than output fields at row 2"));
    assertTrue(run(1, READ, "Rows.Name:TEXT", "Rows.Age:INTEGER", xls)
      .contains("Error reading value from row 2 cell 2: Invalid INTEGER 'old'"));
  }

  @Test
  void readTakesEachCellByItsColumnAndRow() throws Exception
  {
    // Row 1 has no Note cell, so 41 must be placed by its column index, not by its position among
    // the row's cells.
    try (HSSFWorkbook workbook = new HSSFWorkbook())
    {
      Sheet sheet = workbook.createSheet("Gaps");
      sheet.createRow(0).createCell(0).setCellValue("Name");
      sheet.getRow(0).createCell(1).setCellValue("Note");
      sheet.getRow(0).createCell(2).setCellValue("Age");
      sheet.createRow(1).createCell(0).setCellValue("Ann");
      sheet.getRow(1).createCell(2).setCellValue(41);
      save(workbook, "gaps.xls");
      // This row is added after gaps.xls was saved, so only bad.xls has it, with row 2 left empty;
      // index 3 is reported as row 4 and column 2 as cell 3.
      sheet.createRow(3).createCell(2).setCellValue("old");
      save(workbook, "bad.xls");
    }
    String out = run(0, READ, "Rows.Name:TEXT", "Rows.Note:TEXT", "Rows.Age:INTEGER", "Xls=" + file("gaps.xls"));
    // A missing cell produces no value, so no Note= line is printed for it.
    assertTrue(out.contains("Rows.0.Name=Ann") && out.contains("Rows.0.Age=41") && !out.contains("Note="), out);
    out = run(1, READ, "Rows.Name:TEXT", "Rows.Note:TEXT", "Rows.Age:INTEGER", "Xls=" + file("bad.xls"));
    assertTrue(out.contains("Error reading value from row 4 cell 3: Invalid INTEGER 'old'"), out);
  }

  @Test
  void mergeKeepsEverySheetWithItsValues() throws Exception
  {
    run(0, WRITE, "Inputs:TEXT", "Inputs=Ann", "SheetName=Names", "Xls=" + file("names.xls"));
    run(0, WRITE, "Inputs:DECIMAL", "Inputs=1.5", "SheetName=Sizes", "Xls=" + file("sizes.xls"));
    run(0, MERGE, "Sheets=" + file("names.xls"), "Sheets=" + file("sizes.xls"), "AutoResize=true",
      "Xls=" + file("merged.xls"));
    assertEquals("Ann", sheet(file("merged.xls"), "Names").getRow(1).getCell(0).getStringCellValue());
    assertEquals(1.5, sheet(file("merged.xls"), "Sizes").getRow(1).getCell(0).getNumericCellValue());
  }

  @Test
  void mergeKeepsEachCellInPlaceWithItsFormulaThroughManyCells() throws Exception
  {
    // The sheet gets a value in C1, a formula in B3 that uses it, and 60 cells in each of rows 3
    // to 79, so the merge must copy many cells and keep each at its own row and column.
    try (HSSFWorkbook workbook = new HSSFWorkbook())
    {
      Sheet sheet = workbook.createSheet("Gaps");
      sheet.createRow(0).createCell(2).setCellValue(21);
      sheet.createRow(2).createCell(1).setCellFormula("C1*2");
      for (int rowIndex = 3; rowIndex < 80; rowIndex++)
      {
        Row row = sheet.createRow(rowIndex);
        for (int cellIndex = 0; cellIndex < 60; cellIndex++)
          row.createCell(cellIndex).setCellValue(cellIndex);
      }
      save(workbook, "gaps.xls");
    }
    run(0, MERGE, "Sheets=" + file("gaps.xls"), "Xls=" + file("merged.xls"));
    Sheet merged = sheet(file("merged.xls"), "Gaps");
    assertEquals(21.0, merged.getRow(0).getCell(2).getNumericCellValue());
    // getCellFormula returns the formula text, so this passes only if the formula itself was
    // copied, not just its result.
    assertEquals("C1*2", merged.getRow(2).getCell(1).getCellFormula());
    assertEquals(59.0, merged.getRow(79).getCell(59).getNumericCellValue());
  }
}
