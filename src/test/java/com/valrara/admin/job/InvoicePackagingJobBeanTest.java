/*
 * Integration tests that seed billing_invoice rows and matching PDFs under a temporary chroot, run
 * InvoicePackagingJobBean through JobLauncher.run, then read back the zip archives under packages
 * and the cf_values column. All tests share one static JDBC connection, opened only after the
 * persistence unit has created the table. Each test starts from an empty table, with
 * cyberix.chrootDir pointed at its own temporary directory.
 */
package com.valrara.admin.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import javax.persistence.Persistence;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.cyberix.admin.job.JobLauncher;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the job through JobLauncher against the PostgreSQL that hibernate.connection.url points at.
 */
class InvoicePackagingJobBeanTest {

	/**
	 * Compared as exact text against the column, so a packaged row must hold this same spacing.
	 */
	private static final String PACKAGED = "{\"PACKAGED\": [{\"boolean\": true}]}";
	private static Connection connection;

	@TempDir
	Path chroot;

	@BeforeAll
	static void connect() throws Exception {
		// the persistence unit creates the table on first use
		Persistence.createEntityManagerFactory("cyberix").close();
		connection = DriverManager.getConnection(System.getProperty("hibernate.connection.url"),
				System.getProperty("hibernate.connection.username"), System.getProperty("hibernate.connection.password"));
	}

	@AfterAll
	static void disconnect() throws Exception {
		connection.close();
	}

	@BeforeEach
	void emptyTable() throws Exception {
		// Set before every test because ParamBeanFactory reads the property on each call and each
		// test gets a fresh TempDir.
		System.setProperty("cyberix.chrootDir", chroot.toString());
		connection.createStatement().execute("TRUNCATE billing_invoice");
	}

	@Test
	void packagesEachMonthAndFlagsItsInvoices() throws Exception {
		invoice(1, "2024/01/b1/POST/inv1.pdf", 2, null);
		invoice(2, "2024/01/b1/POST/inv2.pdf", 1, null);
		invoice(3, "2024/02/b1/POST/inv3.pdf", 1, null);

		JobExecutionResultImpl result = run("zipFileNamePrefix=INV");

		assertEquals(List.of(), result.getErrors());
		assertEquals(3, result.getNbItemsToProcess());
		assertEquals(3, result.getNbItemsCorrectlyProcessed());
		// Each month gets its own zip: the PDFs first, then the control CSV last.
		assertEquals(List.of("inv1.pdf", "inv2.pdf", "CTRL_2024_01.csv"), entries("INV_2024_01.zip"));
		// The CSV's last line totals the month: 2 files and 3 pages (2 + 1), with the country
		// column left empty.
		assertEquals("Filename,Page Count,Destination Country\ninv1.pdf,2,\ninv2.pdf,1,\n2,3,\n", entry("INV_2024_01.zip", "CTRL_2024_01.csv"));
		assertEquals(List.of("inv3.pdf", "CTRL_2024_02.csv"), entries("INV_2024_02.zip"));
		assertEquals("Filename,Page Count,Destination Country\ninv3.pdf,1,\n1,1,\n", entry("INV_2024_02.zip", "CTRL_2024_02.csv"));
		assertEquals(Arrays.asList(PACKAGED, PACKAGED, PACKAGED), cfValues());
		// A second run finds nothing to process, since all three rows now carry the packaged flag.
		assertEquals(0, run("zipFileNamePrefix=INV").getNbItemsToProcess());
	}

	@Test
	void takesOnlyNotPackagedInvoicesOfTheValidFilteredMonths() throws Exception {
		invoice(1, "2024/01/b1/POST/jan.pdf", 1, null);
		invoice(2, "2024/02/b1/POST/done.pdf", 1, PACKAGED);
		invoice(3, "2024/02/b1/POST/empty.pdf", 1, "");

		// Of the two filtered months only 2024/02 holds invoices; done.pdf is skipped for its
		// flag, while the empty-string cf_values of empty.pdf counts as not packaged.
		JobExecutionResultImpl result = run("zipFileNamePrefix=INV", "packagingMonths=2024/02;2024/13", "batchSize=100", "nbRuns=2");

		assertEquals(List.of(), result.getErrors());
		assertFalse(Files.exists(chroot.resolve("packages/INV_2024_01.zip")));
		assertEquals(List.of("empty.pdf", "CTRL_2024_02.csv"), entries("INV_2024_02.zip"));
		// Invoice 1 keeps NULL because its month lies outside the filter.
		assertEquals(Arrays.asList(null, PACKAGED, PACKAGED), cfValues());
	}

	@Test
	void registersErrorsAndLeavesUnpackagedInvoicesUnflagged() throws Exception {
		invoice(1, "2024/01/b1/POST/inv1.pdf", 1, null);
		// Zero pages means no PDF is written, so this row's file is missing on disk.
		invoice(2, "2024/01/b1/POST/lost.pdf", 0, null);
		// its month key "/2024/0" names no month, so it is not packaged
		invoice(3, "/2024/01/b1/POST/slash.pdf", 1, null);

		// Without zipFileNamePrefix the run fails at initialization: one error, no packages
		// directory, and no row flagged.
		JobExecutionResultImpl result = run();

		assertEquals(List.of("Initialization failed: Missing mandatory parameter: zipFileNamePrefix"), result.getErrors());
		assertFalse(Files.exists(chroot.resolve("packages")));
		assertEquals(Arrays.asList(null, null, null), cfValues());

		result = run("zipFileNamePrefix=INV");

		// The month error for slash.pdf comes before the not-found error, and the missing path
		// resolves under chroot/invoices.
		assertEquals(List.of("Failed to package invoice PDF slash.pdf for /2024/0: Invalid yearMonth format: /2024/0",
				"Invoice PDF not found: " + chroot.resolve("invoices/2024/01/b1/POST/lost.pdf")), result.getErrors());
		assertEquals(1, result.getNbItemsCorrectlyProcessed());
		assertEquals(List.of("inv1.pdf", "CTRL_2024_01.csv"), entries("INV_2024_01.zip"));
		assertEquals(Arrays.asList(PACKAGED, null, null), cfValues());
	}

	/**
	 * Prepends the job class and the directory and control-prefix parameters that every call
	 * passes; the extra code=value pairs come after them, so a repeated code would override the
	 * earlier value.
	 */
	private JobExecutionResultImpl run(String... params) throws Exception {
		List<String> args = new ArrayList<>(List.of(InvoicePackagingJobBean.class.getName(), "invoicesDirectory=invoices",
				"packagingTargetDirectory=packages", "controlFileNamePrefix=CTRL"));
		Collections.addAll(args, params);
		return JobLauncher.run(args.toArray(new String[0]));
	}

	/**
	 * Inserts an invoice, with a PDF of that many pages unless pages is 0.
	 */
	private void invoice(long id, String pdfFilename, int pages, String cfValues) throws Exception {
		// Zero pages skips the file but still inserts the row, which gives the not-found case.
		if (pages > 0) {
			Path pdf = chroot.resolve("invoices/" + pdfFilename);
			Files.createDirectories(pdf.getParent());
			try (PDDocument document = new PDDocument()) {
				for (int i = 0; i < pages; i++) {
					document.addPage(new PDPage());
				}
				document.save(pdf.toFile());
			}
		}
		// A null cfValues leaves the column empty, and cfValues() reads it back as null.
		try (PreparedStatement statement = connection.prepareStatement("INSERT INTO billing_invoice (id, pdf_filename, cf_values) VALUES (?, ?, ?)")) {
			statement.setLong(1, id);
			statement.setString(2, pdfFilename);
			statement.setString(3, cfValues);
			statement.executeUpdate();
		}
	}

	private List<String> cfValues() throws Exception {
		List<String> values = new ArrayList<>();
		// Ordered by id so the list lines up with ids 1, 2, 3 as the tests insert them.
		try (ResultSet rows = connection.createStatement().executeQuery("SELECT cf_values FROM billing_invoice ORDER BY id")) {
			while (rows.next()) {
				values.add(rows.getString(1));
			}
		}
		return values;
	}

	private List<String> entries(String zip) throws Exception {
		try (ZipFile zipFile = new ZipFile(chroot.resolve("packages").resolve(zip).toFile())) {
			// Names come in archive order, which the assertions compare exactly.
			return zipFile.stream().map(entry -> entry.getName()).toList();
		}
	}

	private String entry(String zip, String name) throws Exception {
		try (ZipFile zipFile = new ZipFile(chroot.resolve("packages").resolve(zip).toFile())) {
			// Decoded with the platform default charset; the expected control contents are plain
			// ASCII.
			return new String(zipFile.getInputStream(zipFile.getEntry(name)).readAllBytes());
		}
	}
}
