package org.cyberix.admin.job;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import org.cyberix.admin.async.SynchronizedIterator;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the job beans that process the items of an iterator one at a time.
 *
 * @param <T> The type of an item.
 */
public abstract class IteratorBasedJobBean<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Not part of the bean's serialized state.
     */
    protected transient Logger log = LoggerFactory.getLogger(getClass());

    public abstract void execute(JobExecutionResultImpl jobExecutionResult, JobInstance jobInstance);

    /**
     * Initializes the job, then hands each item to the processing function and registers one success
     * for each item that returns normally, or one error with the exception's message for each item
     * that throws. The finalize function runs last, always.
     *
     * @param jobExecutionResult The result of this run.
     * @param jobInstance The job instance being run.
     * @param initFunction Initializes the job and gives the items to process, if any.
     * @param processItemFunction Processes one item.
     * @param processItemsFunction Not used by this base: ignored.
     * @param onItemsProcessedFunction Not used by this base: ignored.
     * @param finalizeFunction Releases what the run opened.
     */
    protected void execute(JobExecutionResultImpl jobExecutionResult, JobInstance jobInstance,
            Function<JobExecutionResultImpl, Optional<Iterator<T>>> initFunction,
            BiConsumer<T, JobExecutionResultImpl> processItemFunction,
            BiConsumer<List<T>, JobExecutionResultImpl> processItemsFunction,
            Consumer<JobExecutionResultImpl> onItemsProcessedFunction,
            Consumer<JobExecutionResultImpl> finalizeFunction) {
        try {
            // An empty Optional means nothing to process; the finally block still runs the
            // finalize function.
            Iterator<T> iterator = initFunction.apply(jobExecutionResult).orElse(null);
            if (iterator == null) {
                return;
            }
            // Only a SynchronizedIterator carries a size, e.g. a scroll of 3 invoices adds 3.
            // Other iterators leave the to-process count unchanged.
            if (iterator instanceof SynchronizedIterator) {
                jobExecutionResult.addNbItemsToProcess(((SynchronizedIterator<T>) iterator).getSize());
            }
            while (iterator.hasNext()) {
                T item = iterator.next();
                // A failing item is counted as one error and the loop goes on. Only Exception is
                // caught, so an Error leaves the loop, though finalize still runs.
                try {
                    processItemFunction.accept(item, jobExecutionResult);
                    jobExecutionResult.registerSucces(1);
                } catch (Exception e) {
                    log.error("Failed to process item {}", item, e);
                    // A null exception message is kept as null in the error list.
                    jobExecutionResult.registerError(e.getMessage());
                }
            }
        } finally {
            // Runs after a normal end, after an empty init, and after an exception from init or
            // from iteration.
            finalizeFunction.accept(jobExecutionResult);
        }
    }

    /**
     * Reads only the job instance's parameter map.
     */
    protected Object getParamOrCFValue(JobInstance jobInstance, String code) {
        return jobInstance.getParamValue(code);
    }

    protected Object getParamOrCFValue(JobInstance jobInstance, String code, Object defaultValue) {
        Object value = getParamOrCFValue(jobInstance, code);
        // The default replaces only a missing or null value; a present value of any type is
        // returned as is.
        return value != null ? value : defaultValue;
    }
}
