package org.cyberix.model;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * A period between two dates.
 */
public class DatePeriod implements Serializable {
    private static final long serialVersionUID = 1L;
    private LocalDate from;
    private LocalDate to;

    public DatePeriod(LocalDate from, LocalDate to) {
        this.from = from;
        this.to = to;
    }

    /**
     * Formats both ends with the given pattern, e.g. "2024-01-01 - 2024-01-31" for "yyyy-MM-dd".
     *
     * @param datePattern The pattern of each date.
     * @return The formatted period.
     */
    public String toString(String datePattern) {
        // A malformed pattern throws IllegalArgumentException here.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(datePattern);
        // A null from or to date makes format throw NullPointerException.
        return formatter.format(from) + " - " + formatter.format(to);
    }
}
