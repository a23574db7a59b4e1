/*
 * Builds .xls workbooks of text rows with Apache POI and reads a file back as a UTLF dict that
 * maps each sheet name to its rows of texts.
 */
package jp.ac.tokushima_u.db.t73;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.content.UArray;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UText;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * A workbook of .xls sheets, whose rows are texts; row 0 is the header.
 */
public class T73Workbook {
	private final HSSFWorkbook book = new HSSFWorkbook();

	public Sheet createSheet(String name){
		return book.createSheet(name);
	}

	/** Appends a row of texts to the sheet. */
	public void addRow(Sheet sheet, String... cells){
		// The count of existing rows becomes the new index, so rows stay contiguous from 0 when
		// only this method adds them.
		Row row = sheet.createRow(sheet.getPhysicalNumberOfRows());
		for(int i = 0; i < cells.length; i++) row.createCell(i).setCellValue(cells[i]);
	}

	public void save(T73File file) throws IOException {
		try(OutputStream out = new FileOutputStream(file.getFile())){
			book.write(out);
		}
	}

	/** @return a dict of each sheet's name and its rows, each an array of texts; null if the file is missing */
	public static UTLF load(T73File file) throws IOException {
		// A missing path or a directory gives null, not an exception.
		if(!file.getFile().isFile()) return null;
		UDict dict = new UDict();
		DataFormatter formatter = new DataFormatter();
		try(InputStream in = new FileInputStream(file.getFile()); HSSFWorkbook book = new HSSFWorkbook(in)){
			for(Sheet sheet : book){
				UArray rows = new UArray();
				// Iterating a sheet skips rows that were never created, so blank rows between
				// filled ones do not appear.
				for(Row row : sheet){
					UArray cells = new UArray();
					// getLastCellNum is one past the last cell, or -1 for a row with no cells, so
					// missing cells in between become "" and columns keep their positions.
					for(int i = 0; i < row.getLastCellNum(); i++){
						Cell cell = row.getCell(i);
						// DataFormatter gives the text as displayed, so a numeric cell 1 reads "1"
						// and not "1.0".
						cells.add(new UText((cell == null) ? "" : formatter.formatCellValue(cell)));
					}
					rows.add(cells);
				}
				dict.put(sheet.getSheetName(), rows);
			}
		}
		return new UTLF(dict);
	}
}
