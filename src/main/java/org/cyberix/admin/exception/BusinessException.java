package org.cyberix.admin.exception;

/**
 * Unchecked exception for a business rule that a job cannot satisfy.
 */
public class BusinessException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so it can be thrown from the Function and BiConsumer lambdas that a job passes
     * in.
     */
    public BusinessException(String message) {
        super(message);
    }

    public BusinessException(String message, Throwable cause) {
        super(message, cause);
    }
}
