/*
 * Holds an SLA indicator and a date period together with a running BigDecimal total that callers
 * grow through addAmount. The total starts at zero, and both addAmount and setTotalAmount keep it
 * non-null, so getTotalAmount can be summed further without null checks.
 */
package org.cyberix.api.dto.tariff;

import java.io.Serializable;
import java.math.BigDecimal;

import org.cyberix.model.DatePeriod;

/**
 * DTO class for aggregating SLA parameters and tracking total amounts.
 */
public class SLAParametersDto implements Serializable {
    private static final long serialVersionUID = 1L;
    private DatePeriod period;
    private String slaInd;
    private BigDecimal totalAmount = BigDecimal.ZERO;

    public SLAParametersDto(DatePeriod period, String slaInd) {
        this.period = period;
        this.slaInd = slaInd;
    }

    public SLAParametersDto() {
    }

    /**
     * Adds an amount to the total.
     * 
     * @param amountToAdd The amount to add to the total.
     */
    public void addAmount(BigDecimal amountToAdd) {
        // Null amounts are skipped, leaving the total unchanged instead of throwing.
        if (amountToAdd != null) {
            // BigDecimal is immutable, so add returns a new instance that must be reassigned; for
            // example, 10.50 plus 2.25 gives 12.75.
            totalAmount = totalAmount.add(amountToAdd);
        }
    }

    public DatePeriod getPeriod() {
        return period;
    }

    public void setPeriod(DatePeriod period) {
        this.period = period;
    }

    public String getSlaInd() {
        return slaInd;
    }

    public void setSlaInd(String slaInd) {
        this.slaInd = slaInd;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        // A null argument resets the total to zero rather than storing null.
        this.totalAmount = totalAmount != null ? totalAmount : BigDecimal.ZERO;
    }

    @Override
    public String toString() {
        // Prints the period with a year-month-day pattern, or N/A when no period is set.
        String periodStr = period != null ? period.toString("yyyy-MM-dd") : "N/A";
        return "SLAParametersDto{" +
            "period=" + periodStr +
            ", slaInd='" + slaInd + '\'' +
            ", totalAmount=" + totalAmount +
            '}';
    }
}
