/*
 * Writes queries to a .q file and reads them back, expecting each formula and comment unchanged.
 * The cases cover an empty formula with a two-line comment, a formula that starts with // and
 * spans lines, backslashes next to n, and a formula with a colon.
 */
package com.talvitec.model.io2;

import static org.junit.Assert.*;

import com.talvitec.model.core2.Query;
import com.talvitec.model.core2.QueryList;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;

public class QueryListFileTest
{
	@Test
	public void writtenQueriesReadBack() throws Exception
	{
		String[][] texts = {
			{ "A[] not deadlock", "" },
			{ "", "only a comment\nover two lines" },
			{ "//E<> P.B\n  and x > 1", "back\\slash \\n" },
			{ "sup: x", "" },
		};
		QueryList list = new QueryList();
		for (String[] t : texts) {
			list.add(new Query(t[0], t[1]));
		}
		File file = File.createTempFile("queries", ".q");
		file.deleteOnExit();
		try (OutputStream out = new FileOutputStream(file)) {
			new QueryListStreamWriter(out).write(list);
		}
		QueryList read = new QueryListURLReader(file.toURI().toURL()).read();
		assertEquals(texts.length, read.size());
		for (int i = 0; i < texts.length; i++) {
			assertEquals(texts[i][0], read.get(i).getFormula());
			assertEquals(texts[i][1], read.get(i).getComment());
		}
	}
}
