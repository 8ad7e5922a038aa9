package com.welvatec.tordarel.component.complexdatareader;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.OperationNotSupportedException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aldetec.data.Defaults;
import org.aldetec.data.parser.AhoCorasick;
import org.aldetec.data.parser.ICharByteInputReader;
import org.aldetec.exception.ComponentNotReadyException;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.string.StringUtils;

public class PrefixInputMetadataSelector extends AbstractInputMetadataSelector { 
	
	private final static char STAR = '*';
	private final static char HASH = '#';
	private final static char BANG = '!';
	private final static char PIPE = '|';
	private final static char UNDERSCORE = '_';
	
	public static final String CONSUME_PREFIX_PROPERTY_NAME = "consumePrefix";
	public static final String CASE_SENSITIVE_PROPERTY_NAME = "caseSensitive";
	public static final String MAX_LENGTH_PROPERTY_NAME = "maxLength";
	public static final String RECORD_DELIMITER_PROPERTY_NAME = "recordDelimiter";
	
    static Log log = LogFactory.getLog(PrefixInputMetadataSelector.class);
    
    private boolean consumePrefix = false;
    private boolean caseSensitive = true;
    private int maxLength = Integer.MAX_VALUE;
    
    private AhoCorasick delimiterMatcher = null;
    private int delimiterCount = 0;
    
    private ArrayList<PrefixTransitionRule> prefixRules = new ArrayList<PrefixTransitionRule>();
    private Map<Integer, TransitionRule> fallbackRules = new HashMap<Integer, TransitionRule>();
    
    // search tree
    
    // char or byte values for individual prefixes of prefixes
    private int[][] ruleSymbols;
    
    // number of common leading characters in subsequent prefixes
    private int[] commonPrefixLengths;
    
    /**
     * Parallel to ruleSymbols in sorted order. In rulePrevStates, Integer.MAX_VALUE means any
     * state.
     */
    private int[] rulePrevStates;
    private int[] ruleNextStates;
    
    private int ruleCount;
    private int regexRuleCount = 0;
    private int fallbackCount;
    
    // true if prefixes are matched as chars, false if they are matched as bytes
    private boolean charBased;
    
    private List<TransitionRule> rules;
    private boolean prefixMode = true;
    
    @Override
	public void init(Properties properties, DataRecordMetadata[] metadata) throws ComponentNotReadyException {
        configure(properties);
    }
    
    @Override
    public boolean needCharInput() {
    	return charBased; 
    }
    
    @Override
    public boolean needByteInput() {
    	return !charBased;
    }

    @Override
    public void setInputReader(ICharByteInputReader reader) {
    	super.setInputReader(reader);
    	// Rule tables depend on the reader's charset, so they are rebuilt whenever a reader is
    	// set.
    	initRuleTables();
    }
    
    /**
     * Skip as many symbols as necessary until it is confident that a prefix rule matches,
     * including consumption of the prefix if configured so.
     * Return the next state of the matching rule, 
     * Integer.MAX_VALUE otherwise
     */
    private int scanPrefixTransition(int prevState) {
    	// ruleCount of 1 means only the catch-all exists, which yields Integer.MAX_VALUE.
    	if (ruleCount == 1) {
    		// only the catch-all rule exists
    		// then this rule's next state is returned
    		assert (ruleSymbols[0].length == 0) : "Unexpected internal state occured during code execution";
    		return ruleNextStates[0];
    	} else {
			// Index 0 is the empty catch-all rule, which sorts first. Its length of 0 makes the
			// first symbol always search from rule 1, and its next state, Integer.MAX_VALUE, is
			// the result when nothing matches.
			int ruleIdx = 0;
			int nextState = ruleNextStates[ruleIdx];
			
			try {
				inputReader.mark();
				
				// loop through all rules selected by ruleIdx, symbolPosition
				int symbolPosition = 0;
				// A full match records its state but reading goes on, so a longer matching prefix
				// found later replaces it. With consumePrefix each full match moves the mark
				// forward, and the final revert lands just after the longest match.
				while(true) {
					// read one symbol
					int symbol = charBased ? inputReader.readChar() : inputReader.readByte();
					if (charBased && !caseSensitive) {
						symbol = Character.toLowerCase(symbol);
					}
					// if the end is reached then revert to mark and return best found nextState
					switch (symbol) {
					case -2147483647:
					case -2147483646:
					case -2147483645:
						inputReader.revert();
						return nextState;
					}
					
					// if not feeling consistent with current rule, try other rules
					if (ruleSymbols[ruleIdx].length <= symbolPosition || ruleSymbols[ruleIdx][symbolPosition] != symbol) {
						boolean foundSuitableRule = false;
						
						for (int workingRuleIdx = ruleIdx+1; workingRuleIdx < ruleCount; workingRuleIdx++) {
							// The loop stops at the first rule whose common prefix with its
							// predecessor is shorter than the symbols already read. So every rule
							// visited here shares those symbols with the current rule, and no rule
							// after the stop point can.
							if (commonPrefixLengths[workingRuleIdx]<symbolPosition) {
								break;
							}
							
							// A candidate exactly as long as the symbols read has already fully
							// matched. It only updates nextState when its prevState fits, and no
							// mark is set for it.
							if (ruleSymbols[workingRuleIdx].length == symbolPosition) {
								// this rule is a prefix of the previous one
								if (rulePrevStates[workingRuleIdx]==Integer.MAX_VALUE || rulePrevStates[workingRuleIdx] == prevState) {
									// match
									// without need to consume any of its symbols 
									// (they have been consumed by rules selected previously)
									nextState = ruleNextStates[workingRuleIdx];
								}
								continue;
							}
							
							assert ruleSymbols[workingRuleIdx].length > symbolPosition:"Unexpected condition occured during code execution";

							// Rules are sorted ascending, so once a candidate's symbol at this
							// position is greater than the one read, no later candidate can match
							// it either.
							if (ruleSymbols[workingRuleIdx][symbolPosition] > symbol) {
								// search tree -- all subsequent rules will not feel consistent, too (use of Aho-Corasick would be more appropriate?)
								break;
							}
							if (ruleSymbols[workingRuleIdx][symbolPosition] == symbol) {
								if (rulePrevStates[workingRuleIdx]==Integer.MAX_VALUE || rulePrevStates[workingRuleIdx] == prevState) {
									// go on with the new rule
									ruleIdx = workingRuleIdx;
									foundSuitableRule = true;
									break;
								}
							}
						}
						if (!foundSuitableRule) {
							inputReader.revert();
							return nextState;
						}
					}
					// It is OK to process current (ruleIdx, symbolPosition) state 
					if (ruleSymbols[ruleIdx].length == symbolPosition + 1) {
						// the whole pattern has matched
						if (consumePrefix) {
							// skip this prefix in input stream
							// the user can revert the input stream to the beginning metadata selector was run
							// by calling InputMetadataSelector.revert()
							inputReader.mark();
						}
						// the matching metadata was found
						nextState = ruleNextStates[ruleIdx];
					}
					symbolPosition++;
				}
			} catch (OperationNotSupportedException e) {
				// if the reader does not support reversibility, then just trust, no reversion is needed anyway
				return nextState;
			} catch (IOException e) {
				// if char not represented properly, no action needed // TODO return or something similar
				return nextState;
			}
    	}
    }
    
    /**
     * Skip length characters in input stream and mark this position
     * Swallow potential OperationNotSupportedException's as this can only pass if implementation assured they are not
     * @param len
     * @param chars
     */
    private void skipSymbols(int len, boolean chars) {
    	try {
			if (chars) {
				for (int i=0; i<len; i++) {
					inputReader.readChar();
				}
			} else {
				for (int i=0; i<len; i++) {
					inputReader.readByte();
				}
			}
			// Marking after the reads makes a later revert return to just past the skipped
			// symbols. Failures are only logged.
			inputReader.mark();
		} catch (OperationNotSupportedException e) {
			log.debug("Unexpected execution flow", e);
		} catch (Exception e) {
			log.debug("Unexpected execution flow", e);
		}
    }
    
    /**
     * Read text from current position to maxLength characters or to the end of metadata specified by delimiter
     * @return Buffer of read characters, buffer is empty if nothing is read (regex rules, will not match them) 
     */
    private StringBuilder readTextUntilDelimiter() {
    	StringBuilder sb = new StringBuilder();
    	
    	if (delimiterMatcher != null) {
    		delimiterMatcher.reset();
    	}
    	
    	// The finally always reverts, so the text is only peeked and consumption is left to
    	// skipSymbols. Characters are read even when prefixes are byte-based.
    	try {
    		// read the whole metadata from inputReader in order to perform regex on it
			inputReader.mark();
			int c = 0;
			// At most maxLength characters are read, including those of a delimiter.
			readingLoop:
			while (c < maxLength) {
				int symbol = inputReader.readChar();
				switch (symbol) {
				case -2147483647:
				case -2147483646:
				case -2147483645:
					break readingLoop;
				}
				sb.append((char)symbol);
				if (delimiterMatcher != null) {
					delimiterMatcher.update((char)symbol);
    				for (int pos=0; pos < delimiterCount; pos++) {
    	    			if (delimiterMatcher.isPattern(pos)) {
    	    				// When a delimiter completes, its characters are cut from the end, so
    	    				// regexes see the text without it. For example, with delimiter "\n"
    	    				// the input "ab\n" gives "ab".
    	    				sb.delete(sb.length() - delimiterMatcher.getMatchLength(), sb.length());
    	    				break readingLoop;
    	    			}
    	    		}
    			}
	    		c++;
			}
		} catch (OperationNotSupportedException e) {
			// if the reader does not support reversibility, then just trust, no reversion is needed anyway
			log.debug("Unexpected execution flow", e);
		} catch (IOException e) {
			// if char not represented properly, no action needed // TODO return or something similar
			log.debug("Unexpected execution flow", e);
		} finally {
			try {
				inputReader.revert();
			} catch (OperationNotSupportedException e) {
				// if the reader does not support reversibility, then just trust, no reversion is needed anyway
				log.debug("Unexpected execution flow", e);
			}
		}
    	log.debug(StringUtils.specCharToString(sb));
    	return sb;
    }
    
    private int fallbackNextState(int prevState) {
    	if (fallbackCount == 0) {
    		return Integer.MAX_VALUE;
    	}
    	
    	// The exact prevState is tried first, then the any-state entry stored under
    	// Integer.MAX_VALUE. Integer.MAX_VALUE is returned if neither exists.
    	TransitionRule r = fallbackRules.get(prevState);
    	if (r == null) {
    		r = fallbackRules.get(Integer.MAX_VALUE);
    		
    	}
    	return (r != null) ? r.getNextState() : Integer.MAX_VALUE;
    }
    
    /**
     * Find rule with matching pattern. This works also for no consuming rules.
     * @param prevState Value of metadata selector callback
     * @return a matching rule
     */
    private PrefixTransitionRule findMatchingPrefixRule(int prevState) {
    	// A copy, so that removing candidates leaves prefixRules untouched.
    	List<PrefixTransitionRule> possibleRules = new LinkedList<PrefixInputMetadataSelector.PrefixTransitionRule>(prefixRules);
    	Iterator<PrefixTransitionRule> i = possibleRules.iterator();
    	while (i.hasNext()) {
    		PrefixTransitionRule r = i.next();
    		// Only rules for this prevState or for any state (Integer.MAX_VALUE) remain
    		// candidates.
    		if (r.prevState != prevState && r.prevState != Integer.MAX_VALUE) {
    			i.remove();
    		}
    	}
    	
    	try {
    		// read symbols until only matching rules remain
			inputReader.mark();
			int c = 0;
			readingLoop:
			while (!possibleRules.isEmpty()) {
				// Candidates keep the order of prefixRules, and only the head is tested for
				// completion. So a shorter later rule that has already matched waits until every
				// earlier candidate is removed. Returning here still runs the finally, so nothing
				// is consumed; skipSymbols does that later.
				if (!possibleRules.isEmpty() && possibleRules.get(0).symbols.length <= c) {
					return possibleRules.get(0);
				}
				int symbol = charBased ? inputReader.readChar() : inputReader.readByte();
				if (charBased && !caseSensitive) {
					symbol = Character.toLowerCase(symbol);
				}
				switch (symbol) {
				case -2147483647:
				case -2147483646:
				case -2147483645:
					break readingLoop;
				}
				Iterator<PrefixTransitionRule> iterator = possibleRules.iterator();
				while (iterator.hasNext()) {
					PrefixTransitionRule r = iterator.next();
					// A candidate is dropped only on a mismatching symbol; a rule whose symbols
					// are all read is kept.
					if (c < r.symbols.length && symbol != r.symbols[c]) {
						iterator.remove();
					}
				}
				c++;
			}
		} catch (OperationNotSupportedException e) {
			// if the reader does not support reversibility, then just trust, no reversion is needed anyway
			log.debug("Unexpected execution flow", e);
		} catch (IOException e) {
			// if char not represented properly, no action needed // TODO return or something similar
			log.debug("Unexpected execution flow", e);
		} finally {
			try {
				inputReader.revert();
			} catch (OperationNotSupportedException e) {
				// if the reader does not support reversibility, then just trust, no reversion is needed anyway
				log.debug("Unexpected execution flow", e);
			}
		}
		return null;
    }
    
    private int selectPrefixState(int prevState) {
    	// find the matching prefix
    	int nextState = scanPrefixTransition(prevState);
    	// Fallbacks are consulted only when the scan found no prefix.
    	if (nextState == Integer.MAX_VALUE && fallbackCount > 0) {
    		nextState = fallbackNextState(prevState);
    	}
    	return nextState;
    }
    
    private int selectOrderedRule(int prevState) {
        
        StringBuilder sb = null;
        
        // sb stays null only when no RegexTransitionRule is in rules, so matches() is never given
        // null.
        if (regexRuleCount > 0) {
        	// read the whole metadata from inputReader in order to perform regex on it
        	sb = readTextUntilDelimiter();
        }
        
        PrefixTransitionRule matchingPrefixRule = findMatchingPrefixRule(prevState);

        // Rules are tried by order index and null slots from unused orders are skipped. The first
        // rule for this prevState, or for any state, that matches wins.
        for (TransitionRule r : rules) {
        	if (r == null || !(r.getPrevState() == prevState || r.getPrevState() == Integer.MAX_VALUE)) {
        		continue;
        	}
        	if (r instanceof RegexTransitionRule) {
        		// match by sb, revert
        		RegexTransitionRule rr = (RegexTransitionRule) r;
        		if (rr.matches(sb)) {
        			if (consumePrefix) {
        				// The pattern is anchored with \A, so the match length is the number of
        				// characters to skip. They are skipped as chars, the way they were read.
        				skipSymbols(rr.getLastMatch().length(), true);
        			}
        			return r.getNextState();
        		}
        	} else if (r instanceof PrefixTransitionRule) {
        		// Identity check: a prefix rule fires only if it is the very rule
        		// findMatchingPrefixRule chose.
        		if (r == matchingPrefixRule) {
        			PrefixTransitionRule rr = (PrefixTransitionRule) r;
        			if (consumePrefix) {
        				skipSymbols(rr.symbols.length, charBased);
        			}
        			return r.getNextState();
        		}
        	}
        }
        return Integer.MAX_VALUE;
    }
    
    /**
     * Peeks one symbol and reverts. It returns true only for the three listed reader results, and
     * false when the reader cannot mark or revert.
     */
    private boolean nextIsNotDelimiter() {
    	// it is not suitable time (metadata has ended) to switch these callbacks
    	// avoid trouble by an additional condition
        try {
			inputReader.mark();
			boolean deny = false;
			switch (charBased ? inputReader.readChar() : inputReader.readByte()) {
			case -2147483647:
			case -2147483646:
			case -2147483645:
				deny = true;
			}
			return deny;
		} catch (OperationNotSupportedException e) {
			// it is OK if the reader does not support reverting, this code just won't be run
			log.debug("Unexpected execution flow", e);
		} catch (IOException e) {
			// if char not represented properly, no action needed // TODO return or something similar
			log.debug("Unexpected execution flow", e);
		} finally {
			try {
				inputReader.revert();
			} catch (OperationNotSupportedException e) {
				log.debug("Unexpected execution flow", e);
			}
		}
    	return false;
    }
    
    /**
     * The call-back.
     * In prefix mode: 
     *     Selecting a new rule with arbitrarily long prefix.
	 * In ordered mode:
     *     Try all the rules in their order for the current metadata;
     *     a prefix rule is used only if it is the one matching the input.
     */
    @Override
    public int select(int prevState) {
    	// If the very next symbol is one of the three reader results checked there, no rule is
    	// tried and Integer.MAX_VALUE is returned.
    	if (nextIsNotDelimiter()) {
    		return Integer.MAX_VALUE;
    	}
    
    	int nextState;
    	if (prefixMode) {
    		nextState = selectPrefixState(prevState);
    	} else {
    		nextState = selectOrderedRule(prevState);
    	}
        
        return nextState;
    }

    /**
     * 
     * @param key indicator, regex, pipe followed by prevState (optionally preceded by order_)
     * @param value next state
     * @return the rule, null for an empty key
     * @throws ComponentNotReadyException if the key or value is invalid
     */
    private static RegexTransitionRule createRegexRule(String key, String value) throws ComponentNotReadyException {
    	if (key.length() == 0) {
    		return null;
    	}
    	
    	Integer order = null;
    	
    	int pipe = key.lastIndexOf(PIPE);
    	if (pipe < 0) {
    		throw new ComponentNotReadyException(
					"Property key of must have format 'regex|prevState' or 'regex|prevState#order', not '" + key + "'");    		
    	}
    	
    	// Index 1 skips the type indicator, and lastIndexOf lets the pattern contain '|'. Example:
    	// "!a|b|3_5" gives pattern "a|b", order 3, prevState 5; "!x|" gives any state and no
    	// order.
    	String pattern = key.substring(1, pipe);
    	String prevStateStr = key.substring(pipe +1);
    	int prevState;
    	try {
	    	if (!prevStateStr.isEmpty()) {
	    		int idx = prevStateStr.indexOf(UNDERSCORE);
	    		if (idx >= 0) {
	    			String orderStr = prevStateStr.substring(0, idx);
	    			prevStateStr = prevStateStr.substring(idx+1);
	    			if (!prevStateStr.isEmpty()) {
	    				prevState = Integer.parseInt(prevStateStr);
	    			} else {
	    				prevState = Integer.MAX_VALUE;
	    			}
	    			if (!orderStr.isEmpty()) {
	    				order = Integer.parseInt(orderStr);
	    			}
	    		} else {
	    			prevState = Integer.parseInt(prevStateStr);
	    		}
	    	} else {
	    		prevState = Integer.MAX_VALUE;
	    	}
    	} catch (NumberFormatException e) {
    		throw new ComponentNotReadyException(
					"Property key of must have format 'regex|prevState' or 'regex|prevState#order', not '" + key + "'");    		
    	}
    	
    	
    	int nextState;
    	try {
    		nextState = Integer.parseInt(value);
    	} catch (NumberFormatException e) {
    		throw new ComponentNotReadyException("Property value of '" + 
    				pattern + "' must represent an integer, " +
    				"it cannot be '" + value + "'. ");
    	}

		return new RegexTransitionRule(pattern, prevState, order, nextState);
    }
    
    private static TransitionRule createRule(String key, String value) throws ComponentNotReadyException {
    	if (key.length() == 0) {
    		return null;
    	}
    	
    	switch(key.charAt(0)) {
    	case BANG:
    		return createRegexRule(key, value);
    	case STAR:
        case HASH:
        	return createPrefixRule(key, value);
    	}
    	// invalid rule
		throw new ComponentNotReadyException(
				"Property key of must have format '[#|*|!]prefix|prevState' or '[#|*|!]prefix|prevState#order', not '" + key + "'");  
    }
    
    private static PrefixTransitionRule createPrefixRule(String key, String value) throws ComponentNotReadyException {
        int idx = key.lastIndexOf(PIPE);
        
        if (idx < 0) {
    		throw new ComponentNotReadyException(
					"Property key of must have format '[#|*]prefix|prevState', not '" + key + "'");
    	}
        
        // Example: "*ab|_" gives no order and any state; "#0aff|2_" gives hex prefix "0aff", order
        // 2, any state.
        String prefix = key.substring(1, idx);
        idx++;
        String prevStateStr = key.substring(idx);
        Integer order = null;
        int prevState;
        try {
	    	if (!prevStateStr.isEmpty()) {
	    		int i = prevStateStr.indexOf(UNDERSCORE);
	    		if (i >= 0) {
	    			String orderStr = prevStateStr.substring(0, i);
	    			prevStateStr = prevStateStr.substring(i+1);
	    			if (!prevStateStr.isEmpty()) {
	    				prevState = Integer.parseInt(prevStateStr);
	    			} else {
	    				prevState = Integer.MAX_VALUE;
	    			}
	    			if (!orderStr.isEmpty()) {
	    				order = Integer.parseInt(orderStr);
	    			}
	    		} else {
	    			prevState = Integer.parseInt(prevStateStr);
	    		}
	    	} else {
	    		prevState = Integer.MAX_VALUE;
	    	}
        } catch (NumberFormatException e) {
    		throw new ComponentNotReadyException(
					"Property key of must have format '[#|*]prefix|prevState', not '" + key + "'");   	
        }
        
    	int nextState;
    	try {
    		nextState = Integer.parseInt(value);
    	} catch (NumberFormatException e) {
    		throw new ComponentNotReadyException("Property value of '" + 
    				prefix + "' must represent an integer, " +
    				"it cannot be '" + value + "'. ");
    	}

        // '#' marks a hex byte prefix, '*' a text prefix.
        return new PrefixTransitionRule(prefix, key.charAt(0)==HASH, prevState, nextState, order);
    }

    private void addFallbackRule(TransitionRule r) throws ComponentNotReadyException {
    	if (null != fallbackRules.put(r.getPrevState(), r)) {
    		throw new ComponentNotReadyException("Multiple fallback transitions from state " + r.getPrevState());
    	}
    }
	private void configure(Properties properties) throws ComponentNotReadyException {
 	   // note: properties can be null, defaults are used

		if (properties == null) {
	        properties = new Properties();
		}
        // Boolean.valueOf gives false for a missing value, so both flags end up false when their
        // properties are absent, overriding the field defaults.
        consumePrefix = Boolean.valueOf(properties.getProperty(CONSUME_PREFIX_PROPERTY_NAME));
        caseSensitive = Boolean.valueOf(properties.getProperty(CASE_SENSITIVE_PROPERTY_NAME));
        String maxLengthStr = properties.getProperty(MAX_LENGTH_PROPERTY_NAME);
        if (!StringUtils.isEmpty(maxLengthStr)) {
	        try {
	        	int maxLengthInt = Integer.parseInt(maxLengthStr);
	        	// Zero, negative or unparsable values leave maxLength at Integer.MAX_VALUE.
	        	if (maxLengthInt > 0) {
	        		maxLength = maxLengthInt; 
	        	}
	        } catch (NumberFormatException e) {
	        	; // do nothing, properties are user specified
	        }
        }
        String delimiterPropertyValue = properties.getProperty(RECORD_DELIMITER_PROPERTY_NAME);
        if (!StringUtils.isEmpty(delimiterPropertyValue)) {
	        // Escapes are converted before splitting. Empty delimiters are dropped, and the
	        // matcher is built only when at least one remains.
	        delimiterPropertyValue = StringUtils.stringToSpecChar(delimiterPropertyValue);
	        String delimiters[] = delimiterPropertyValue.split(Defaults.DataFormatter.DELIMITER_DELIMITERS_REGEX);
	        List<String> ahoPatterns = new ArrayList<String>();
	        if (delimiters != null) {
		        for (String pattern : delimiters) {
		    		if (!StringUtils.isEmpty(pattern)) {
		    			ahoPatterns.add(pattern);
		    		}
				}
		        delimiterCount = ahoPatterns.size();
		        if (delimiterCount > 0) {
		        	delimiterMatcher = new AhoCorasick(ahoPatterns.toArray(new String[delimiterCount]));
		        }
	        }        
        }
        
        charBased = true;
        
        rules = new ArrayList<TransitionRule>();
        // Every property is passed to create(). Option keys such as consumePrefix do not start
        // with *, # or !, so they come back null and are skipped silently, as are malformed rules.
        for (Map.Entry<Object, Object> e : properties.entrySet()) {
        	TransitionRule r = create(e.getKey().toString(), e.getValue().toString()); 
        	if (r == null) {
        		continue;
        	}
        	rules.add(r);
        	// A single rule with an order switches the whole selector to ordered mode. Every rule
        	// is then expected to carry an order.
        	if (r.getOrder() != null) {
        		prefixMode = false;
        	}
        }
        if (!prefixMode) {
        	if (!rules.isEmpty()) {
        		int maxOrder = Integer.MIN_VALUE;
        		for (TransitionRule r : rules) {
        			assert r.getOrder() != null : "Some rule does not have order specified";
        			if (r.getOrder() > maxOrder)
        				maxOrder = r.getOrder();
        		}
        		// Each rule is placed at the index of its order. Orders 0 and 2 give a list of 3
        		// with null at index 1, and a later rule with a repeated order replaces the
        		// earlier one.
        		TransitionRule[] orderedRules = new TransitionRule[maxOrder+1];
        		for (TransitionRule r : rules) {
        			orderedRules[r.getOrder()] = r; // will depend on user correcting the order
        		}
        		rules = Arrays.asList(orderedRules);
        	}
        }
        for (TransitionRule r : rules) {
        	if (r instanceof PrefixTransitionRule) {
        		PrefixTransitionRule pr = (PrefixTransitionRule) r;
        		// One byte-based prefix rule makes all prefix matching byte-based, including text
        		// prefixes, which are then compared as encoded bytes.
        		if (pr.isByteBased) {
        			charBased = false;
        		}
        		// In prefix mode an empty prefix becomes a fallback, used only when no prefix
        		// matches. At most one is allowed per prevState.
        		if (prefixMode && pr.isFallback()) {
        			addFallbackRule(pr);
        		} else {
        			prefixRules.add(pr);
        		}
        	} else if (r instanceof RegexTransitionRule) {
        		regexRuleCount++;
        		((RegexTransitionRule) r).init(caseSensitive);
        	}
        }
        if (prefixMode) {
            // Catch-all rule: empty prefix, any state, next state Integer.MAX_VALUE. It sorts
            // first and gives the scan its starting entry and its no-match result.
            prefixRules.add(new PrefixTransitionRule("", !charBased, Integer.MAX_VALUE, Integer.MAX_VALUE, null));
        }
        
        // ruleCount includes the catch-all rule, so it is 1 when no real prefix rule exists.
        this.ruleCount = prefixRules.size();
        this.fallbackCount = fallbackRules.size();
    }
    
    /**
     * Initialize prefix rules and rule tables. Run when inputReader is initialized. It requires encoding set. 
     */
    private void initRuleTables() {
        // Built here rather than in init because byte prefixes depend on the reader's charset.
        // UTF-8 is used when the reader has none.
        Charset encoding = inputReader.getCharset();
        if (encoding == null) {
        	encoding = Charset.forName("utf-8");
        }
        
        for (PrefixTransitionRule r : prefixRules) {
        	r.init(encoding, charBased && !caseSensitive, charBased);
        }
        
        // Ordered mode matches each rule's symbols through findMatchingPrefixRule in configured
        // order, so no sorting or tables are needed.
        if (!prefixMode) {
        	return;
        }

        ruleSymbols = new int[ruleCount][];
        
        // The sort order must agree with the symbol values compared in scanPrefixTransition: chars
        // by String order, bytes by encoded byte order.
        Collections.sort(prefixRules, charBased ? new CharTransitionComparator() : new ByteTransitionComparator());
        
        this.commonPrefixLengths = new int[ruleCount];
        this.ruleNextStates = new int[ruleCount];
        this.rulePrevStates = new int[ruleCount];
        
        for(int i=0; i<ruleCount; i++) {
        	PrefixTransitionRule r = prefixRules.get(i);
        	
        	ruleSymbols[i] = r.symbols;
        	
        	rulePrevStates[i] = r.prevState;
        	ruleNextStates[i] = r.nextState;
        	
        	// Example: sorted prefixes "", "ab", "abc", "ax" give 0, 0, 2, 1.
        	if (i==0) {
        		commonPrefixLengths[i] = 0;
        	} else {
        		int commonPrefixIdx = 0;
	        	while (ruleSymbols[i-1].length > commonPrefixIdx && 
	        			ruleSymbols[i].length > commonPrefixIdx && 
	        			ruleSymbols[i-1][commonPrefixIdx] == ruleSymbols[i][commonPrefixIdx]) {
	        		commonPrefixIdx++;
	        	}
	        	commonPrefixLengths[i] = commonPrefixIdx;
        	}
        }
    }
    
    /**
     * Two hex digits make one byte, in either case. A trailing odd digit is dropped and a non-hex
     * character counts as 0. Example: "0aFF" gives 0x0A, 0xFF.
     */
    public static byte[] hexString2byteArray(String hexPrefix) {
    	byte[] arr = new byte[hexPrefix.length()/2];
    	for (int i = 0; i < hexPrefix.length()/2; i++) {
    		arr[i] = (byte) (hexDigitValue(hexPrefix.charAt(2*i))*16 + hexDigitValue(hexPrefix.charAt(2*i+1)));
    	}
    	return arr;
    }
    
    /**
     * Any character that is not a hex digit yields 0.
     */
    private static byte hexDigitValue(char c) {
    	byte value = 0;
    	if (c >= '0' && c <= '9') {
    		value = (byte) (c - '0');
    	}
    	if (c >= 'a' && c <= 'f') {
    		value = (byte) (10 + c - 'a');
    	}
    	if (c >= 'A' && c <= 'F') {
    		value = (byte) (10 + c - 'A');
    	}
    	return value;
    }


    // Comparator for individual prefixes
    // and "*|" has precedence over "#|" even if both have the same prevState
    // (TODO WARNING: atm this comparator is applied to already-encoded prefixes, it should be applied to original prefixes)
    private static class ByteTransitionComparator implements Comparator<PrefixInputMetadataSelector.PrefixTransitionRule> {
		@Override
		public int compare(PrefixTransitionRule o1, PrefixTransitionRule o2) {
			int prefixComparison = o1.bytePrefix.compareTo(o2.bytePrefix);
			if (prefixComparison != 0) {
				return prefixComparison;
			}
			
			// For equal prefixes with the same prevState, the byte-based rule sorts first.
			// Otherwise a rule for any state sorts before a state-specific one, and higher
			// prevStates sort before lower ones. Since the scan takes the first fitting rule, an
			// any-state rule wins over a specific one with the same prefix.
			if (o1.prevState == o2.prevState) {
				if (o1.isByteBased == o2.isByteBased) {
					return 0;
				} else if (o1.isByteBased) {
					return -1;
				} else {
					return 1;
				}
			}
			if (o1.prevState == Integer.MAX_VALUE) {
				return -1;
			}
			if (o2.prevState == Integer.MAX_VALUE) {
				return 1;
			}
			return o1.prevState < o2.prevState ? 1 : -1;
		}
    }
    
    // Comparator for individual prefixes
    // and "*|" has precedence over "#|" even if both have the same prevState
    private static class CharTransitionComparator implements Comparator<PrefixInputMetadataSelector.PrefixTransitionRule> {
		@Override
		public int compare(PrefixTransitionRule o1, PrefixTransitionRule o2) {
			int prefixComparison = o1.prefix.compareTo(o2.prefix);
			if (prefixComparison != 0) {
				return prefixComparison;
			}
			
			// Same tie order as the byte comparator; only the primary key differs, which here is
			// the prefix string.
			if (o1.prevState == o2.prevState) {
				if (o1.isByteBased == o2.isByteBased) {
					return 0;
				} else if (o1.isByteBased) {
					return -1;
				} else {
					return 1;
				}
			}
			if (o1.prevState == Integer.MAX_VALUE) {
				return -1;
			}
			if (o2.prevState == Integer.MAX_VALUE) {
				return 1;
			}
			return o1.prevState < o2.prevState ? 1 : -1;
		}
    }
	
	public static interface TransitionRule {
		
		public boolean isFallback();
		
		public int getPrevState();
		
		public int getNextState();
		
		public Integer getOrder();
		
	}
	
	public static abstract class AbstractTransitionRule implements TransitionRule {
		
		public final int prevState;
		public final int nextState;
		
		public AbstractTransitionRule(int prevState, int nextState) {
			super();
			this.prevState = prevState;
			this.nextState = nextState;
		}

		@Override
		public int getPrevState() {
			return prevState;
		}

		@Override
		public int getNextState() {
			return nextState;
		}
		
	}
	
	public static class RegexTransitionRule extends AbstractTransitionRule {
		
		private Pattern pattern;
		private Matcher matcher;
		
		public final String regex;
		public final Integer order;
		
		public RegexTransitionRule(String regex, int prevState, Integer order, int nextState) {
			super(prevState, nextState);
			// init prepends \A itself, so a leading \A is dropped here to avoid doubling it.
			if (regex.startsWith("\\A")) {
				regex = regex.substring(2);
			}
			this.regex = regex;
			this.order = order;
		}
		
		public static RegexTransitionRule create(String key, String value) {
			try {
				return PrefixInputMetadataSelector.createRegexRule(key, value);
			} catch (ComponentNotReadyException e) {
				// at this point it is too late to throw exception
				return null;
			}
		}
		
		public void init(boolean caseSensitive) {
			StringBuilder sb = new StringBuilder();
			// \A anchors the search at the start, so find() only matches a prefix of the text.
			sb.append("\\A");
			// Adds Unicode-aware case folding unless the regex already enables (?i).
			if (!caseSensitive && !regex.contains("(?i)")) {
				// the regex does not enable case-insensitivity itself
				sb.append("(?i)(?u)");
			}
			sb.append(regex);
			pattern = Pattern.compile(sb.toString());
		}
		
		public boolean matches(CharSequence data) {
			matcher = pattern.matcher(data);
			return matcher.find();
		}
		
		/**
		 * Valid only after matches() has returned true.
		 */
		public String getLastMatch() {
			return matcher.group();
		}
		
		@Override
		public boolean isFallback() {
			// An empty regex or ".*" counts as a fallback.
			return regex.isEmpty() || ".*".equals(regex);
		}
		
		@Override
		public Integer getOrder() {
			return order;
		}
		
	}
	
	public static class PrefixTransitionRule extends AbstractTransitionRule {
		
		public final boolean isByteBased;

		public String prefix;
		public ByteBuffer bytePrefix;
		public int[] symbols;
		
		public final Integer order;
		
		public PrefixTransitionRule(String prefix, boolean isByteBased, int prevState, int nextState, Integer order) {
			super(prevState, nextState);
			this.prefix = prefix;
			this.isByteBased = isByteBased;
			this.bytePrefix = null;
			this.order = order;
		}
		
		public PrefixTransitionRule init(Charset encoding, boolean fold, boolean charBased) {
			// case insensitive
			if (fold) {
				// Lower-cased to compare with input symbols, which are lower-cased the same way
				// when case-insensitive.
				this.prefix = prefix.toLowerCase();
			}
			// no further canonicalization TODO 
			if (isByteBased) {
				bytePrefix = ByteBuffer.wrap (hexString2byteArray(prefix));
			} else {
				bytePrefix = encoding.encode(prefix);
			}
			// In char mode the symbols are the prefix's UTF-16 code units; the charset only
			// affects bytePrefix.
			if (charBased) {
				symbols = new int[prefix.length()];
				for (int i=0; i<prefix.length(); i++) {
					symbols[i] = prefix.charAt(i);
				}
			} else {
				// Byte symbols are signed values from ByteBuffer.get, in the range -128 to 127.
				symbols = new int[bytePrefix.remaining()];
		        // mark and reset restore the position, so the comparator later still sees every
		        // byte of bytePrefix.
		        bytePrefix.mark();
		        int idx = 0;
		        while (bytePrefix.hasRemaining()) {
		        	symbols[idx] = bytePrefix.get();
		        	idx++;
		        }
		        bytePrefix.reset();
			}
			
			return this;
		}

		@Override
		public boolean isFallback() {
			return StringUtils.isEmpty(prefix);
		}

		@Override
		public Integer getOrder() {
			return order;
		}
		
		@Override
		public String toString() {
			return String.format("#%d: %d -- %s --> %d", getOrder(), prevState, prefix, nextState);
		}

	}
	
	public static enum RuleType {
		
		TEXT("text", STAR),
		BINARY("binary", HASH),
		REGULAR_EXPRESSION("regex", BANG);
		
		public final String name;
		public final char indicator;
		
		private RuleType(String name, char indicator) {
			this.name = name;
			this.indicator = indicator;
		}
		
		/**
		 * Unknown indicators map to TEXT.
		 */
		public static RuleType getType(char indicator) {
			for (RuleType type : RuleType.values()) {
				if (type.indicator == indicator) {
					return type;
				}
			}
			return TEXT;
		}

		/**
		 * Negative ordinals map to TEXT.
		 */
		public static RuleType getType(int ordinal) {
			if (ordinal >= 0) {
				return RuleType.values()[ordinal];
			} else {
				return TEXT;
			}
		}
		
		public static RuleType getType(String name) {
			for (RuleType type : RuleType.values()) {
				if (type.name.equals(name)) {
					return type;
				}
			}
			return RuleType.TEXT;
		}

		public static String[] getNames() {
			RuleType[] values = RuleType.values();
			String[] names = new String[values.length];
			for (int i = 0; i < names.length; i++) {
				names[i] = values[i].name;
			}
			return names;
		}
		
	}
	
	public static String propertyKeyCreate() {
		return  new StringBuilder().append(STAR).append(PIPE).toString();
	}
	
	public static String propertyValueCreate() {
		return "0";
	}
	
	public static boolean propertyKeyCheck(String key) {
		// The shortest valid key is an indicator plus '|', such as "*|", which applies to any
		// state.
		if (key == null || key.length() < 2) {
			return false;
		}
		char ruleTypeCode = key.charAt(0);
		switch (ruleTypeCode) {
		case STAR:
		case HASH:
		case BANG:
			break;
		default:
			return false;
		}
		int i = key.lastIndexOf(PIPE);
		if (i < 0) {
			return false;
		}
		String prevStateExpr = key.substring(i+1);
		String orderExpr = null;
		int j = prevStateExpr.lastIndexOf(UNDERSCORE);
		if (j >= 0) {
			orderExpr = prevStateExpr.substring(0, j);
			prevStateExpr = prevStateExpr.substring(j+1);
		}
		if (!prevStateExpr.isEmpty()) {
			try {
				Integer.valueOf(prevStateExpr);
			} catch (NumberFormatException e) {
				return false;
			}
		}
		if (!StringUtils.isEmpty(orderExpr)) {
			try {
				Integer.valueOf(orderExpr);
			} catch (NumberFormatException e) {
				return false;
			}
		}
		return true;
	}
	
	public static boolean propertyValueCheck(String nextStateStr) {
    	if (StringUtils.isEmpty(nextStateStr)) {
    		return false;
    	}
    	try {
    		Integer.valueOf(nextStateStr);
    		return true;
    	} catch (NumberFormatException e) {
    		return false;
    	}
	}
	
	public static RuleType propertyKeyGetType(String key) {
		return RuleType.getType(key.charAt(0));
	}
	
	public static String propertyKeyGetTypeName(String key) {
		return propertyKeyGetType(key).name;
	}
	
	public static String propertyKeyGetPrefix(String key) {
		return key.substring(1, key.lastIndexOf(PIPE));
	}
	
	public static String propertyKeyGetPrevState(String key) {
		String str = key.substring(key.lastIndexOf(PIPE) + 1);
		int i = str.lastIndexOf(UNDERSCORE);
		if (i >= 0) {
			return str.substring(i+1);
		}
		return str;
	}
	
	/**
	 * null when there is no '_' or the order is not an integer.
	 */
	public static Integer propertyKeyGetOrder(String key) {
		String str = key.substring(key.lastIndexOf(PIPE) + 1);
		int i = str.lastIndexOf(UNDERSCORE);
		if (i >= 0) {
			str = str.substring(0, i);
			try {
    			return Integer.parseInt(str);
    		} catch (NumberFormatException e) {
    			; // bad user input
    			return null;
    		}
		}
		return null;
	}
	
	public static String propertyValueGetNextState(String value) {
		return value;
	}
	
    public static String propertyKeyModifyType(String key, RuleType type) {
        StringBuilder sb = new StringBuilder();
        sb.append(type.indicator);
        sb.append(key.substring(1));
        return sb.toString();
    }
    
    /**
     * Example: "*ab|3" with order 2 gives "*ab|2_3", and an existing order is replaced: "*ab|1_3"
     * gives "*ab|2_3".
     */
    public static String propertyKeySetOrder(String key, int order) {
    	int idx = key.lastIndexOf(PIPE);
    	
        StringBuilder sb = new StringBuilder();
        sb.append(key.substring(0, idx+1));
        sb.append(order);
        sb.append(UNDERSCORE);
        
		String prevStateExpr = key.substring(idx+1);
		int i = prevStateExpr.lastIndexOf(UNDERSCORE);
		if (i>=0) {
			prevStateExpr = prevStateExpr.substring(i+1);
		}
		sb.append(prevStateExpr);
        
        return sb.toString();
    }
    
    /**
     * Keeps the indicator and everything from the last '|'.
     */
    public static String propertyKeyModifyPrefix(String key, String newkeyPrefix) {
        StringBuilder sb = new StringBuilder();
        sb.append(key.charAt(0));
        sb.append(newkeyPrefix);
        sb.append(key.substring(key.lastIndexOf(PIPE)));
        return sb.toString();
    }
    
    /**
     * Example: "*ab|2_3" with 5 gives "*ab|2_5". Integer.MAX_VALUE leaves the state empty, meaning
     * any state: "*ab|2_".
     */
    public static String propertyKeyModifyPrevState(String key, int prevState) {
    	int idx = key.lastIndexOf(PIPE);
    	String orderExpr = key.substring(idx+1);
    	String prefix = key.substring(0, idx+1);
		int i = orderExpr.lastIndexOf(UNDERSCORE);
		if (i >= 0) {
			prefix += orderExpr.substring(0, i+1);
		}
    	String newValue = prefix;
    	if (prevState != Integer.MAX_VALUE) {
    		newValue += String.valueOf(prevState);
    	}
        return newValue;
    }
    
    public static String propertyValueModifyNextState(String nextState, int ordinal) {
        return String.valueOf(ordinal);
    }
    
    /**
     * Creates a rule from a property key and value.
     * @param key property key
     * @param value property value
     * @return the rule, or null if the key or value is invalid
     */
    public static TransitionRule create(String key, String value) {
    	try {
			return createRule(key, value);
		} catch (ComponentNotReadyException e) {
			return null; // it will depend on user correcting his mistakes in key and value
		}
    }
	
}
