/*
 * Tests WordTokenizer with its default blank, tab and newline delimiters and with delimiter sets
 * it is given. countTokens counts only the tokens left, the Enumeration methods behave like the
 * token methods, and reading past the end throws NoSuchElementException.
 */
package lannoto.bookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.NoSuchElementException;

import org.junit.Test;

/** Job 13: WordTokenizer. */
public class WordTokenizerTest {

	@Test
	public void splitsTextIntoWordsAndCountsThem() {
		// Leading and trailing blanks give no empty tokens, and "tower." keeps its full stop.
		WordTokenizer words = new WordTokenizer("  The keeper\tclimbed\nthe tower. ");
		assertEquals(5, words.countTokens());
		assertEquals("The", words.nextToken());
		assertEquals("keeper", words.nextElement());
		assertTrue(words.hasMoreElements());
		assertEquals(3, words.countTokens());
		assertEquals("climbed", words.nextToken());
		assertEquals("the", words.nextToken());
		assertEquals("tower.", words.nextToken());
		assertFalse(words.hasMoreTokens());
		assertEquals(0, words.countTokens());
		try {
			words.nextToken();
			fail("a token past the end");
		} catch (NoSuchElementException ex) {
		}
	}

	@Test
	public void returnsDelimitersAsTokensWhenAsked() {
		// With the third argument true, each delimiter char is a token of its own, so ";;" gives
		// two.
		WordTokenizer tokens = new WordTokenizer("a,b;;c", ",;", true);
		assertEquals(6, tokens.countTokens());
		String joined = "";
		while (tokens.hasMoreTokens())
			joined += tokens.nextToken() + "|";
		assertEquals("a|,|b|;|;|c|", joined);
		// Without delimiters returned and with "," alone, the text splits into "a" and "b;;c".
		assertEquals(2, new WordTokenizer("a,b;;c", ",").countTokens());
	}

	@Test
	public void newDelimitersTakeEffectAfterHasMoreTokens() {
		WordTokenizer tokens = new WordTokenizer("key=a value,next", "=");
		assertEquals("key", tokens.nextToken());
		assertTrue(tokens.hasMoreTokens());
		// nextToken(",") goes on from after "key" with the new set, so the "=" still unread starts
		// the returned token.
		assertEquals("=a value", tokens.nextToken(","));
		assertEquals("next", tokens.nextToken());
	}
}
