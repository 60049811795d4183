package org.cyberix.admin.async;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.hibernate.ScrollableResults;

/**
 * Iterator over the first column of the rows of a Hibernate scroll, safe to share between threads.
 *
 * @param <T> The type of the first column.
 */
public class SynchronizedIterator<T> implements Iterator<T> {
    private final ScrollableResults scrollableResults;
    private final int size;
    private boolean rowFetched;
    private boolean hasRow;

    /**
     * @param scrollableResults The rows to iterate over.
     * @param size The number of items that the iteration is expected to process.
     */
    public SynchronizedIterator(ScrollableResults scrollableResults, int size) {
        this.scrollableResults = scrollableResults;
        this.size = size;
    }

    @Override
    public synchronized boolean hasNext() {
        // Fetch at most one row ahead, so calling hasNext twice does not skip a row; the flag
        // keeps the answer until next consumes it.
        if (!rowFetched) {
            hasRow = scrollableResults.next();
            rowFetched = true;
        }
        return hasRow;
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // Clearing the flag makes the following hasNext advance the scroll. Both methods lock the
        // iterator, so threads never read the same row twice.
        rowFetched = false;
        return (T) scrollableResults.get(0);
    }

    public int getSize() {
        return size;
    }
}
