package org.cyberix.admin.job;

import javax.enterprise.util.AnnotationLiteral;
import javax.persistence.EntityTransaction;

import org.cyberix.jpa.CyberixJpa;
import org.cyberix.jpa.EntityManagerWrapper;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;

/**
 * Runs one job bean in a CDI container, within one transaction.
 * <p>
 * Arguments: the job bean's class name, then the job instance's parameters as code=value; a value of
 * digits only is a Long.
 */
public final class JobLauncher {

    private JobLauncher() {
    }

    public static void main(String[] args) throws ClassNotFoundException {
        JobExecutionResultImpl result = run(args);
        System.out.println("Items to process: " + result.getNbItemsToProcess());
        System.out.println("Items processed correctly: " + result.getNbItemsCorrectlyProcessed());
        System.out.println("Items processed with error: " + result.getNbItemsProcessedWithError());
        result.getErrors().forEach(error -> System.out.println("Error: " + error));
    }

    /**
     * @param args The job bean's class name, then its parameters as code=value.
     * @return The result of the run.
     */
    public static JobExecutionResultImpl run(String... args) throws ClassNotFoundException {
        JobInstance jobInstance = new JobInstance();
        // Starts at 1 because args[0] is the bean's class name.
        for (int i = 1; i < args.length; i++) {
            // The limit of 2 keeps later '=' in the value: "a=b=c" gives code "a" and value "b=c".
            // An argument without '=' throws ArrayIndexOutOfBoundsException.
            String[] param = args[i].split("=", 2);
            // Digits only, so "100" becomes Long 100 while "-5" and "2024/02" stay Strings. More
            // digits than a long holds throw NumberFormatException.
            jobInstance.setParamValue(param[0], param[1].matches("\\d+") ? Long.valueOf(param[1]) : param[1]);
        }
        JobExecutionResultImpl result = new JobExecutionResultImpl(jobInstance);
        // Closing the container destroys EntityManagerProvider, which closes the shared
        // EntityManager.
        try (WeldContainer container = new Weld().initialize()) {
            IteratorBasedJobBean<?> job = (IteratorBasedJobBean<?>) container.select(Class.forName(args[0])).get();
            // The provider hands out one shared wrapper, so this is the transaction of the
            // EntityManager that other beans inject.
            EntityTransaction transaction = container.select(EntityManagerWrapper.class, new AnnotationLiteral<CyberixJpa>() {
            }).get().getEntityManager().getTransaction();
            transaction.begin();
            job.execute(result, jobInstance);
            // Reached only if execute returns. Per-item failures are caught inside execute, so
            // they do not stop the commit.
            transaction.commit();
        }
        return result;
    }
}
