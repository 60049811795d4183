package org.cyberix.model.billing;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * An invoice, with the path of its PDF and its custom field values.
 */
@Entity
@Table(name = "billing_invoice")
public class Invoice {

    @Id
    private Long id;

    /**
     * The PDF's path under the invoices directory, e.g. "2024/01/b1/POST/inv1.pdf".
     */
    @Column(name = "pdf_filename")
    private String pdfFilename;

    /**
     * Custom field values as JSON, e.g. {"PACKAGED":[{"boolean":true}]}.
     */
    @Column(name = "cf_values", columnDefinition = "text")
    private String cfValues;
}
