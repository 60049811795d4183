package org.cyberix.model.jobs;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of one run of a job: items to process, processed correctly and with error, and the
 * error messages.
 */
public class JobExecutionResultImpl {
    private final JobInstance jobInstance;
    private long nbItemsToProcess;
    private long nbItemsCorrectlyProcessed;
    private long nbItemsProcessedWithError;
    private final List<String> errors = new ArrayList<>();

    public JobExecutionResultImpl(JobInstance jobInstance) {
        this.jobInstance = jobInstance;
    }

    public JobInstance getJobInstance() {
        return jobInstance;
    }

    /**
     * Every counter method is synchronized, so items handled by several threads update counts
     * without losing increments.
     */
    public synchronized void addNbItemsToProcess(long nbItems) {
        nbItemsToProcess += nbItems;
    }

    public synchronized long getNbItemsToProcess() {
        return nbItemsToProcess;
    }

    /**
     * Adds to the items processed correctly.
     *
     * @param nbItems The number to add, which may be negative.
     */
    public synchronized void registerSucces(long nbItems) {
        nbItemsCorrectlyProcessed += nbItems;
    }

    public synchronized long getNbItemsCorrectlyProcessed() {
        return nbItemsCorrectlyProcessed;
    }

    /**
     * Counts one item processed with error and keeps its message.
     *
     * @param message The error message.
     */
    public synchronized void registerError(String message) {
        // The count and the message change under one lock, so the error count always matches the
        // number of messages.
        nbItemsProcessedWithError++;
        errors.add(message);
    }

    /**
     * Counts one item processed with error, its message being the template with "{}" filled with
     * the value.
     *
     * @param messageTemplate The message, with "{}" where the value goes.
     * @param value The value.
     */
    public synchronized void registerError(String messageTemplate, String value) {
        // Every "{}" is replaced, not only the first; a null value becomes "null", e.g. ("Missing
        // {}", null) gives "Missing null".
        registerError(messageTemplate.replace("{}", String.valueOf(value)));
    }

    public synchronized long getNbItemsProcessedWithError() {
        return nbItemsProcessedWithError;
    }

    public synchronized List<String> getErrors() {
        // A copy, so callers cannot change the list or see later additions.
        return new ArrayList<>(errors);
    }
}
