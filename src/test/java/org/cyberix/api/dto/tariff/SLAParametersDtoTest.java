/*
 * Checks the sum and text form of SLAParametersDto: a null amount adds nothing, so 10.50 + 2.25
 * gives 12.75, and the period prints as 2024-01-01 - 2024-01-31. A no-argument dto prints N/A,
 * 'null' and a zero total.
 */
package org.cyberix.api.dto.tariff;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.time.LocalDate;

import org.cyberix.model.DatePeriod;
import org.junit.jupiter.api.Test;

class SLAParametersDtoTest {

    @Test
    void sumsAmountsAndPrintsThePeriod() {
        SLAParametersDto dto = new SLAParametersDto(new DatePeriod(LocalDate.of(2024, 1, 1), LocalDate.of(2024, 1, 31)), "GOLD");
        dto.addAmount(new BigDecimal("10.50"));
        dto.addAmount(null);
        dto.addAmount(new BigDecimal("2.25"));

        assertEquals(new BigDecimal("12.75"), dto.getTotalAmount());
        assertEquals("SLAParametersDto{period=2024-01-01 - 2024-01-31, slaInd='GOLD', totalAmount=12.75}", dto.toString());
        assertEquals("SLAParametersDto{period=N/A, slaInd='null', totalAmount=0}", new SLAParametersDto().toString());
    }
}
