import java.util.Random;

/**
 * Session figures of this install, saved with the record store, and the community page that
 * the "/lang" resource names.
 */
public final class Audio {
	public static long sessionStart;
	public static int sessionId;
	public static int sessionSeed;
	public static String communityUrl;
	private static final Random random = new Random();

	/** A random value of the given number of bits, 1 to 32. */
	public static final int generate(int bits) {
		// This keeps the top bits of a random int: bits 8 gives 0 to 255.
		return random.nextInt() >>> (32 - bits);
	}

	/** The community page with the page, language and session figures as query parameters. */
	public static final String buildUrl(int page, String lang) {
		if (communityUrl == null) {
			return null;
		}
		StringBuffer url = new StringBuffer(communityUrl);
		// Extends a query the base URL already has instead of starting a second one.
		url.append(communityUrl.indexOf('?') < 0 ? '?' : '&');
		url.append("page=").append(page).append("&lang=").append(lang);
		url.append("&id=").append(sessionId).append("&seed=").append(sessionSeed);
		return url.toString();
	}
}
