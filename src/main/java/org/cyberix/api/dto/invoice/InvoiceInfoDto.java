package org.cyberix.api.dto.invoice;

import java.io.Serializable;

/**
 * DTO class holding an invoice's id and the path of its PDF.
 */
public class InvoiceInfoDto implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private String pdfFilename;

    /**
     * Both values are set only here; the class has no setters.
     */
    public InvoiceInfoDto(Long id, String pdfFilename) {
        this.id = id;
        this.pdfFilename = pdfFilename;
    }

    public Long getId() {
        return id;
    }

    public String getPdfFilename() {
        return pdfFilename;
    }
}
