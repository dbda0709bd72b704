/*
 * A single start must show the map and create the STATS record store, whose first record is 813
 * bytes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {
	@Test
	public void startShowsTheMapAndWritesTheStatistics() throws Exception {
		Phone.start("http://localhost:1/scoreservice.php?a=");
		assertEquals(GameScreen.MAP, GameScreen.screenState);
		assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("STATS"));
		RecordStore stats = RecordStore.openRecordStore("STATS", false);
		// No filter or comparator, so nextRecordId gives the first record the enumeration yields.
		assertEquals(813, stats.getRecordSize(stats.enumerateRecords(null, null, false).nextRecordId()));
		stats.closeRecordStore();
	}
}
