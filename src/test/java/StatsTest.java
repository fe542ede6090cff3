/*
 * Opens the statistics screen and checks its rows for a fresh score and rank, then follows the
 * community row to its screen and confirms; the MIDlet ends after the host opens a community
 * address carrying the language, session id and seed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: the statistics screen and its community link. */
public class StatsTest extends Phone {
	@Test
	public void statsShowScoreAndRankAndTheCommunityRowOpensItsAddress() {
		start();
		toMainMenu();
		choose(3);
		waitScreen(9);
		assertEquals("Score:|0|Completion:|Rank:|Beginner|null", rows(item -> item.content, "|"));
		assertTrue(rows(item -> item.resourceIds == null ? "" : "" + item.resourceIds[0], "|").endsWith("|60")); // community

		press(LEFT_SOFT);
		waitScreen(-1); // the community screen
		press(LEFT_SOFT);
		waitFor("the MIDlet to end", Phone::ended);
		assertTrue(Audio.sessionId != 0);
		assertEquals("http://localhost/community?page=0&lang=en&id=" + Audio.sessionId + "&seed=" + Audio.sessionSeed, opened());
	}
}
