/*
 * Lazily splits a character sequence into trimmed string pieces, one piece per call. Separators
 * are found by a character matcher when strategyType is 0, and by an exact separator string for
 * any other type. hasNext computes and stores the next piece, next hands it out and resets state
 * so the following hasNext computes again. offset marks where the next search starts, and -1 means
 * the input is used up. limit counts down by one per piece; when it reaches 1, that piece runs to
 * the end of the input.
 */
package base;

import java.util.Iterator;
import java.util.NoSuchElementException;

import enums.State;
import helpers.LocaleWrapper;
import matchers.CharMatcherStrategy;
import separators.StringStrategy;

public final class SplittingIterator implements Iterator {
    public String next;
    public int limit;
    public int offset;
    /**
     * Set to 1 after a piece is stored, 2 at start and after next takes a piece, 3 once input is
     * exhausted, and 4 while a piece is being computed.
     */
    public int state;
    public final Strategy strategy;
    public final int strategyType;
    public final CharSequence toSplit;
    public final TrimMatcher trimmer;

    public SplittingIterator(Strategy strategy, SplitterConfig splitterConfig, CharSequence charSequence, int i) {
        this.strategyType = i;
        this.strategy = strategy;
        this.state = 2;
        this.offset = 0;
        this.trimmer = splitterConfig.trimmer;
        this.limit = splitterConfig.limit;
        this.toSplit = charSequence;
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        // state is 4 only while a piece is computed, or after that computation threw before state
        // was updated; this call checks that case.
        LocaleWrapper.checkArgument(this.state != 4);
        int indexOf = State.indexOf(this.state);
        if (indexOf == 0) {
            return true;
        }
        if (indexOf != 2) {
            this.state = 4;
            // i is where the current piece starts; it stays fixed while a zero-width separator
            // match is skipped below.
            int i = this.offset;
            String str = null;
            while (true) {
                int i2 = this.offset;
                if (i2 == -1) {
                    this.state = 3;
                    break;
                }
                int indexIn = indexIn(i2);
                CharSequence charSequence = this.toSplit;
                // No separator is left, so the piece runs to the end and offset -1 ends iteration
                // after it. Example: with ',' the input "a,b" gives "a" then "b", empty input
                // gives one empty piece, and "a," gives "a" then an empty piece.
                if (indexIn == -1) {
                    indexIn = charSequence.length();
                    this.offset = -1;
                } else {
                    this.offset = separatorEnd(indexIn);
                }
                int i3 = this.offset;
                // A separator ending where the piece started is zero-width; moving one char on
                // avoids matching it forever. Example: separator "" on "ab" first matches at 0,
                // offset moves to 1, then the match at 1 yields "a".
                if (i3 == i) {
                    int i4 = i3 + 1;
                    this.offset = i4;
                    if (i4 > charSequence.length()) {
                        this.offset = -1;
                    }
                } else {
                    TrimMatcher trimMatcher = this.trimmer;
                    int i5 = i;
                    // Trims matching chars from both ends of the piece; the start never passes the
                    // end, so a piece made only of trimmed chars becomes empty.
                    while (i5 < indexIn && trimMatcher.matches(charSequence.charAt(i5))) {
                        i5++;
                    }
                    while (indexIn > i5 && trimMatcher.matches(charSequence.charAt(indexIn - 1))) {
                        indexIn--;
                    }
                    int i6 = this.limit;
                    // With limit 1 this piece takes in the rest of the input, separators included,
                    // and is right-trimmed again. Example: "a,b,c" with ',' and limit 2 gives "a"
                    // then "b,c".
                    if (i6 == 1) {
                        indexIn = charSequence.length();
                        this.offset = -1;
                        while (indexIn > i5 && trimMatcher.matches(charSequence.charAt(indexIn - 1))) {
                            indexIn--;
                        }
                    } else {
                        this.limit = i6 - 1;
                    }
                    str = charSequence.subSequence(i5, indexIn).toString();
                    break;
                }
            }
            this.next = str;
            // State 3 means no piece was produced; otherwise the piece is ready and state becomes
            // 1.
            if (this.state != 3) {
                this.state = 1;
                return true;
            }
        }
        return false;
    }
    
    // Index of the next separator at or after offset, or -1 if there is none.
    public int indexIn(int offset) {
        switch (this.strategyType) {
            case 0:
                CharMatcher matcher = (CharMatcher) ((CharMatcherStrategy) this.strategy).matcher;
                CharSequence charSequence = this.toSplit;
                int length = charSequence.length();
                LocaleWrapper.checkPositionIndex(offset, length);
                for (int i = offset; i < length; i++) {
                    if (matcher.matches(charSequence.charAt(i))) {
                        return i;
                    }
                }
                return -1;
            default:
                StringStrategy stringStrategy = (StringStrategy) this.strategy;
                int length2 = stringStrategy.separator.length();
                CharSequence charSequence2 = this.toSplit;
                int i2 = offset;
                // Last start position where a whole separator still fits: input length 5 with a
                // separator of length 2 gives 3. A zero-length separator matches at the offset
                // itself.
                int length3 = charSequence2.length() - length2;
                search:
                while (true) {
                    if (i2 > length3) {
                        i2 = -1;
                        break;
                    }
                    // On the first mismatched char the candidate start moves one right and the
                    // comparison starts over.
                    for (int i3 = 0; i3 < length2; i3++) {
                        if (charSequence2.charAt(i3 + i2) != stringStrategy.separator.charAt(i3)) {
                            i2++;
                            continue search;
                        }
                    }
                    break;
                }
                return i2;
        }
    }
    
    // Position just past the separator that starts at n.
    public int separatorEnd(int n) {
        switch (this.strategyType) {
            case 0:
                // A matched char is one position wide.
                return n + 1;
            default:
                return ((StringStrategy) this.strategy).separator.length() + n;
        }
    }
    
    public Object next()
    {
        // Computes a piece when none is stored, so next works without a prior hasNext call.
        if (!hasNext())
            throw new NoSuchElementException();
        // Resetting state to 2 and clearing the field makes the following hasNext look for a new
        // piece.
        this.state = 2;
        String s = this.next;
        this.next = null;
        return s;
    }

    public void remove()
    {
        throw new UnsupportedOperationException();
    }
}
