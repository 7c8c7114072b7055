package lannoto.bookreader;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Tokenizer to split text into words.
 */
public class WordTokenizer implements Enumeration {
	private int pos = 0;
	/**
	 * -1 means no token start is cached from hasMoreTokens.
	 */
	private int nextStart = -1;
	
	/* length of string */
	private int length;
	
	/* string to be tokenized */
	private String text;
	
	/* delimiters */
	private String delimiters;
	
	/* flag indicating whether to return delimiters as tokens */
	private boolean returnDelims;
	
	/* flag to recompute max delimiter */
	private boolean delimsChanged = false;
	
	/**
	 * Characters above the largest delimiter cannot be delimiters, which lets most text skip the
	 * indexOf lookup.
	 */
	private char maxDelimiter;

	private void computeMaxDelimiter() {
		if (delimiters == null) {
			maxDelimiter = 0;
			return;
		}
		
		char m=0;
		for (int i=0; i<delimiters.length(); i++) {
			char c = delimiters.charAt(i);
			if (m < c)
				m = c;
		}
		this.maxDelimiter = m;
	}
	
	/**
	 * Construct a new word tokenizer to split up the string.
	 *
	 * @param text the string to tokenize.
	 * @param delimiters the set of delimiters to use.
	 * @param returnDelims flag indicating that the delimiters should be returned as tokens.
	 */
	public WordTokenizer(String text, String delimiters, boolean returnDelims) {
		this.text = text;
		this.length = text.length();
		this.delimiters = delimiters;
		this.returnDelims = returnDelims;
		computeMaxDelimiter();
	}
	
	/**
	 * Construct a new word tokenizer to split up the string.
	 * The return delimiters flag is set to false.
	 *
	 * @param str the string to tokenize.
	 * @param delim the set of delimiters to use.
	 */
	public WordTokenizer(String str, String delim) {
		this(str, delim, false);
	}
	
	/**
	 * Construct a new word tokenizer to split up the string.
	 * The delimiter set is set to " \t\n\r\f" (space, tab,
	 * newline, carriage return, form feed).
	 * The return delimiters flag is set to false.
	 *
	 * @param text the string to tokenize.
	 */
	public WordTokenizer(String text) {
		this(text, " \t\n\r\f", false);
	}
	
	/**
	 * Returns the first non-delimiter index at or after start, or length. With returnDelims
	 * nothing is skipped, because delimiters become tokens. A null delimiter set throws.
	 */
	private int skipDelims(int start) {
		if (delimiters == null)
			throw new NullPointerException();
		
		int pos = start;
		while (! returnDelims && pos < length) {
			char c = text.charAt(pos);
			if ((c > maxDelimiter) || (delimiters.indexOf(c) < 0))
				break;
			pos++;
		}
		return pos;
	}
	
	private int scanToken(int start) {
		int pos = start;
		while (pos < length) {
			char c = text.charAt(pos);
			if ((c <= maxDelimiter) && (delimiters.indexOf(c) >= 0))
				break;
			pos++;
		}
		// With returnDelims, a token starting on a delimiter is that one delimiter character.
		if (returnDelims && (start == pos)) {
			char c = text.charAt(pos);
			if ((c <= maxDelimiter) && (delimiters.indexOf(c) >= 0))
				pos++;
		}
		return pos;
	}

	/**
	 * Check whether more tokens are found in the string.
	 * 
	 * @return true if there are more tokens, false otherwise.
	 */
	public boolean hasMoreTokens() {
		// Caches the token start for nextToken. nextToken(String) sets delimsChanged so this cache
		// is discarded.
		nextStart = skipDelims(pos);
		return (nextStart < length);
	}
	
	/**
	 * Return the next token of the string.
	 * NoSuchElementException is thrown if there are no more elements.
	 *
	 * @return the next token of the string.
	 */
	public String nextToken() {
		/*
		 * If next position already computed in hasMoreTokens() and
		 * delimiters have not changed between the computation and this invocation,
		 * then use the computed value.
		 */
		pos = (nextStart >= 0 && !delimsChanged) ?
			nextStart : skipDelims(pos);
		
		/* Reset these anyway */
		delimsChanged = false;
		nextStart = -1;
		
		if (pos >= length)
			throw new NoSuchElementException();
		
		int start = pos;
		pos = scanToken(pos);
		return text.substring(start,pos);
	}
	
	/**
	 * Return the next token of the string as determined
	 * by using the new delimiter set.
	 * NoSuchElementException is thrown if there are no more elements.
	 *
	 * @return the next token of the string.
	 */
	public String nextToken(String delimiters) {
		this.delimiters = delimiters;
		delimsChanged = true;
		computeMaxDelimiter();
		return nextToken();
	}
	
	public boolean hasMoreElements() {
		return hasMoreTokens();
	}
	
	public Object nextElement() {
		return nextToken();
	}
	
	public int countTokens() {
		int count = 0;
		// Works on a copy of pos, so counting does not consume tokens.
		int pos = this.pos;
		while (pos < length) {
			int start = skipDelims(pos);
			if (start >= length)
				break;
			pos = scanToken(start);
			count++;
		}
		return count;
	}	
}
