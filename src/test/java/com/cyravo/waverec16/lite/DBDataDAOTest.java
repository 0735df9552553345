/*
 * Checks the data-access object against the app's own database. Rows are inserted, read back field
 * by field, found by path or id, walked in id order, updated and deleted. Each call reports
 * affected rows or null for a miss. The asserted ids 1 and 2 rely on each test starting from an
 * empty table.
 */
package com.cyravo.waverec16.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** DBDataDAO on the app's own database. */
@RunWith(RobolectricTestRunner.class)
public class DBDataDAOTest {
	DBHelper helper;
	DBDataDAO dao;

	@Before
	public void setUp() {
		helper = new DBHelper(RuntimeEnvironment.getApplication());
		dao = new DBDataDAO(helper.getWritableDatabase());
	}

	@After
	public void tearDown() {
		dao.closeDB();
		helper.close();
	}

	/**
	 * The row's figures derive from its seconds. For time 2, the title is the path's last segment,
	 * the size is 2*32000+44 = 64044 (16-bit mono at 16000 Hz plus a 44-byte header), and the save
	 * time ends in 2. Times stay single-digit so that field keeps two digits.
	 */
	static DBData data(String path, String format, int time) {
		DBData d = new DBData();
		d.setFilePath(path);
		d.setTitle(path.substring(path.lastIndexOf('/') + 1));
		d.setFileSize(String.valueOf(time * 32000 + 44));
		d.setSaveTime("2026/12/18 10:00:0" + time);
		d.setFileFormat(format);
		d.setTime(time);
		d.setSamplingRate(16000);
		return d;
	}

	@Test
	public void insertFindAndUpdate() {
		assertEquals(1, dao.insert(data("/sd/a.wav", "WAVE", 1)));
		assertEquals(2, dao.insert(data("/sd/b.3gp", "3GPP", 2)));
		DBData b = dao.findById(2);
		assertEquals("/sd/b.3gp", b.getFilePath());
		assertEquals("b.3gp", b.getTitle());
		assertEquals("64044", b.getFileSize());
		assertEquals("2026/12/18 10:00:02", b.getSaveTime());
		assertEquals("3GPP", b.getFileFormat());
		assertEquals(2, b.getTime());
		assertEquals(16000, b.getSamplingRate());
		assertEquals(1, dao.findByName("/sd/a.wav").getId());
		assertNull(dao.findByName("/sd/none.wav"));
		assertNull(dao.findById(9));
		assertEquals(1, dao.findFirst().getId());

		b.setTitle("renamed");
		b.setFilePath("/sd/renamed.3gp");
		// update keys on the id, so changing path and title keeps row 2 and reports 1 affected
		// row. An id absent from the table reports 0.
		assertEquals(1, dao.update(b));
		assertEquals("renamed", dao.findByName("/sd/renamed.3gp").getTitle());
		DBData missing = data("/sd/x.wav", "WAVE", 1);
		missing.setId(9);
		assertEquals(0, dao.update(missing));
		ArrayList<DBData> all = dao.findAll();
		assertEquals(2, all.size());
		assertEquals("/sd/a.wav", all.get(0).getFilePath());
		assertEquals("/sd/renamed.3gp", all.get(1).getFilePath());
	}

	@Test
	public void nextAndPreviousWalkIdOrderAcrossGapsAndStopAtTheEnds() {
		// Deleting ids 2 and 4 leaves 1, 3 and 5. From an existing row the walk skips the gaps. A
		// start id that is itself gone gives null even though rows lie beyond it.
		for (int i = 1; i <= 5; i++) dao.insert(data("/sd/" + i + ".wav", "WAVE", i));
		dao.deleteById(2);
		dao.deleteById(4);
		assertEquals(3, dao.findNext(1).getId());
		assertEquals(5, dao.findNext(3).getId());
		assertNull(dao.findNext(5));
		assertNull(dao.findNext(4));
		assertEquals(3, dao.findPrev(5).getId());
		assertEquals(1, dao.findPrev(3).getId());
		assertNull(dao.findPrev(1));
		assertNull(dao.findPrev(2));
	}

	@Test
	public void deletesCountTheirRows() {
		// Paths may repeat: deleteByName removes every row with that path and counts them, 2 then
		// 0. deleteAll counts the 1 row left after the id delete.
		dao.insert(data("/sd/a.wav", "WAVE", 1));
		dao.insert(data("/sd/a.wav", "WAVE", 2));
		dao.insert(data("/sd/b.wav", "WAVE", 3));
		dao.insert(data("/sd/c.wav", "WAVE", 4));
		assertEquals(2, dao.deleteByName("/sd/a.wav"));
		assertEquals(0, dao.deleteByName("/sd/a.wav"));
		assertEquals(1, dao.deleteById(3));
		assertEquals(0, dao.deleteById(3));
		assertEquals(1, dao.deleteAll());
		assertEquals(0, dao.findAll().size());
		assertNull(dao.findFirst());
	}
}
