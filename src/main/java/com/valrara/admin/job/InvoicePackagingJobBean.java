/*
 * Packages invoice PDFs into one zip per year/month, for invoices not yet flagged PACKAGED, as an
 * iterator-driven batch job. Initialization reads the job parameters, creates a temporary working
 * directory and opens a forward-only scroll over the distinct year/month prefixes of matching
 * pdfFilename values. The parent job hands these prefixes to processMonthInvoices one at a time.
 * For each month, the PDFs that exist under the chroot are listed in a CSV control file and zipped
 * with it, the zip is moved to the target directory, and only then are those invoices flagged
 * PACKAGED in their cfValues JSON. The fields set in initJob and the packagedInvoices set are
 * shared by all these steps, and finalizeProcess closes the scroll and session and removes the
 * working directory.
 */
package com.valrara.admin.job;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.hibernate.Query;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.StatelessSession;
import org.cyberix.admin.async.SynchronizedIterator;
import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.job.IteratorBasedJobBean;
import org.cyberix.api.dto.invoice.InvoiceInfoDto;
import org.cyberix.commons.utils.ParamBeanFactory;
import org.cyberix.commons.utils.StringUtils;
import org.cyberix.jpa.EntityManagerWrapper;
import org.cyberix.jpa.CyberixJpa;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;

/**
 * Each item the parent iterates is a year/month string of the form YYYY/MM, taken from the first
 * seven characters of an invoice's pdfFilename.
 */
@Stateless
public class InvoicePackagingJobBean extends IteratorBasedJobBean<String> {

	private static final long serialVersionUID = -2740290205290535899L;

	@Inject
	private ParamBeanFactory paramBeanFactory;

	@Inject @CyberixJpa
	private EntityManagerWrapper emWrapper;

	/**
	 * generateControlFile fills only the first two columns and leaves Destination Country empty on
	 * every row.
	 */
	private static final String CONTROL_FILE_HEADER = "Filename,Page Count,Destination Country";
	/**
	 * Accepts YYYY/MM with a month from 01 to 12, so 2024/03 passes while 2024/13 and 2024/3 do
	 * not; because only digits and a slash get through, these values can be written straight into
	 * the JPQL built by getNotPackagedInvoicesQuery.
	 */
	private static final Pattern YEAR_MONTH_PATTERN = Pattern.compile("(\\d{4})/(0[1-9]|1[0-2])");
	private static final String POST_DIR_DEFAULT_VALUE = "POST";

	/**
	 * Opened in initJobAndGetDataToProcess and kept, together with scrollableResults, so the
	 * scroll stays readable while months are processed; finalizeProcess closes both.
	 */
	private StatelessSession statelessSession;
	private ScrollableResults scrollableResults;
	private String invoicesDirectory;
	private Path packagingTargetDirectoryPath;
	private String controlFileNamePrefix;
	private String zipFileNamePrefix;
	/**
	 * Temporary directory that holds the control files and zips until each zip is moved to
	 * packagingTargetDirectoryPath.
	 */
	private Path workingDirectory;
	private Set<String> postDirectories;
	/**
	 * An empty set means no month restriction, and the query builders then match every month.
	 */
	private Set<String> packagingYearsMonthsFilter;
	/**
	 * Ids of the current month's invoices whose PDF was found; processMonthInvoices fills it and
	 * markInvoicesAsPackaged reads it.
	 */
	private Set<Long> packagedInvoices;

	/**
	 * Gives the parent its callbacks: initialization yields the month iterator, each month is
	 * packaged, and finalization releases resources; the two optional slots are passed as null.
	 */
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public void execute(JobExecutionResultImpl jobExecutionResult, JobInstance jobInstance) {
		super.execute(jobExecutionResult, jobInstance,
				this::initJobAndGetDataToProcess,
				this::processMonthInvoices,
				null,
				null,
				this::finalizeProcess
		);
	}

	private Optional<Iterator<String>> initJobAndGetDataToProcess(JobExecutionResultImpl jobExecutionResult) {
		JobInstance jobInstance = jobExecutionResult.getJobInstance();
		initJob(jobExecutionResult, jobInstance);

		// initJob reports failures only by registering errors, so the error count is what tells
		// this method to stop.
		if (jobExecutionResult.getNbItemsProcessedWithError() > 0L) {
			log.warn("Job initialization failed, skipping invoice processing.");
			return Optional.empty();
		}

		// Fetch size is batchSize times the thread count, so 10000 with 4 processors gives 40000;
		// nbRuns of -1, the default, means one thread per available processor.
		Long batchSize = (Long) getParamOrCFValue(jobInstance,"batchSize", 10000L);
		Long nbThreads = (Long) getParamOrCFValue(jobInstance,"nbRuns", -1L);
		if (nbThreads == -1L) {
			nbThreads = (long) Runtime.getRuntime().availableProcessors();
		}
		int fetchSize = batchSize.intValue() * nbThreads.intValue();
		// This counts invoices, not months; a zero count ends the job before any session is
		// opened.
		long nrOfRecords = countNotPackagedInvoices();
		if (nrOfRecords == 0) {
			log.info("No invoices found to process.");
			return Optional.empty();
		}
		// The scroll runs on a stateless session, so streamed rows are not held in a persistence
		// context.
		statelessSession = getEntityManager().unwrap(Session.class).getSessionFactory().openStatelessSession();
		// The query text already contains its values, so no parameters are bound here.
		Query query = statelessSession.createQuery(getNotPackagedInvoicesQuery());
		scrollableResults = query.setReadOnly(true).setCacheable(false).setFetchSize(fetchSize).scroll(ScrollMode.FORWARD_ONLY);
		return Optional.of(new SynchronizedIterator<>(scrollableResults, (int)nrOfRecords));
	}

	private void processMonthInvoices(String yearMonth, JobExecutionResultImpl result) {
		List<InvoiceInfoDto> invoices = getInvoicesForMonth(yearMonth);
		if (invoices == null || invoices.isEmpty()) {
			log.debug("No invoices found for {}.", yearMonth);
			// An empty month raises BusinessException to the parent instead of registering a
			// result.
			throw new BusinessException("No invoices found for " + yearMonth);
		}

		List<File> validPdfFiles = new ArrayList<>();
		// Only this month's ids are flagged, so ids left by an earlier month are dropped first.
		packagedInvoices.clear();
		for (InvoiceInfoDto invoice : invoices) {
			// resolvePath returns null only when both segments are blank; a blank
			// invoicesDirectory is skipped, and the PDF is then looked up directly under the
			// chroot.
			Path resolvedPath = resolvePath(invoicesDirectory, invoice.getPdfFilename());
			if (resolvedPath == null) {
				log.warn("Invalid PDF path for invoice {}", invoice.getId());
				result.registerError("Invalid PDF path for invoice {}", invoice.getPdfFilename());
				continue;
			}
			File pdfFile = resolvedPath.toFile();
			if (!pdfFile.exists()) {
				log.warn("Invoice PDF not found: {}", pdfFile.getAbsolutePath());
				result.registerError("Invoice PDF not found: {}", pdfFile.getAbsolutePath());
				continue;
			}
			validPdfFiles.add(pdfFile);
			packagedInvoices.add(invoice.getId());
		}

		// When no PDF exists, the month registers -1 and nothing is zipped or flagged.
		if (validPdfFiles.isEmpty()) {
			log.debug("No valid PDF files found for {}.", yearMonth);
			result.registerSucces(-1);
			return;
		}

		try {
			createMonthlyPackage(validPdfFiles, yearMonth);
			// Flagging runs only after the zip has been moved, so a failure in
			// createMonthlyPackage leaves the invoices unflagged for a later run.
			int packagedCount = markInvoicesAsPackaged();
			// The value passed is one less than the number of rows updated, so 12 updated gives
			// 11, and it is 0 when no row was updated.
			result.registerSucces(packagedCount > 0 ? packagedCount - 1 : 0);
			log.info("Monthly invoice package successfully created for {}. Packaged {} invoices.", yearMonth, packagedCount);
		} catch (Exception e) {
			log.error("Failed to create monthly package for {}", yearMonth, e);
			result.registerSucces(-1);
			// Every collected file is reported as failed, since one zip covers the whole month.
			for (File pdfFile : validPdfFiles) {
				result.registerError("Failed to package invoice PDF " + pdfFile.getName() + " for " + yearMonth + ": " +e.getMessage());
			}
		}
	}

	/**
	 * A missing mandatory parameter or a failed temp-directory creation is caught here and
	 * registered as an error, which makes initJobAndGetDataToProcess stop; fields assigned before
	 * the failure keep their values.
	 */
	private void initJob(JobExecutionResultImpl jobExecutionResult, JobInstance jobInstance) {
		try {
			// invoicesDirectory is not required, unlike the parameters below it.
			invoicesDirectory = (String) getParamOrCFValue(jobInstance, "invoicesDirectory");
			packagingTargetDirectoryPath = resolvePath(jobInstance, "packagingTargetDirectory");
			controlFileNamePrefix = require(jobInstance, "controlFileNamePrefix");
			zipFileNamePrefix = require(jobInstance, "zipFileNamePrefix");
			try {
				workingDirectory = Files.createTempDirectory("invoice_packaging_");
			} catch (IOException e) {
				throw new BusinessException("Unable to create temporary working directory", e);
			}
			packagingYearsMonthsFilter = buildPackagingYearsMonthsFilter((String) getParamOrCFValue(jobInstance, "packagingMonths"));
			postDirectories = buildDeliveryDirectories((String) getParamOrCFValue(jobInstance, "postDirectories"));
			packagedInvoices = new HashSet<>();
		} catch (Exception e) {
			jobExecutionResult.registerError("Initialization failed: " + e.getMessage());
			log.error("Failed to initialize InvoicePackagingJob", e);
		}
	}

	/**
	 * Builds one LIKE clause per delivery directory, or one per month and directory pair when a
	 * month filter is set, then binds the patterns in a second pass; both passes walk the same
	 * unchanged sets in the same order, so each paramN lines up with its pattern.
	 */
	private long countNotPackagedInvoices() {
		Set<String> dirsToCheck = (postDirectories != null && !postDirectories.isEmpty()) ? postDirectories : Set.of(POST_DIR_DEFAULT_VALUE);
		StringBuilder hql = new StringBuilder();
		hql.append("SELECT COUNT(i.id) ")
				.append("FROM Invoice i ")
				.append("WHERE i.pdfFilename IS NOT NULL ")
				.append("AND (booleanFromJson(i.cfValues, PACKAGED, boolean, boolean) = false ")
				.append("     OR booleanFromJson(i.cfValues, PACKAGED, boolean, boolean) IS NULL) ");
		hql.append("AND (");
		int paramIndex = 0;
		if (CollectionUtils.isEmpty(packagingYearsMonthsFilter)) {
			for (String ignored : dirsToCheck) {
				if (paramIndex > 0) {
					hql.append(" OR ");
				}
				hql.append("i.pdfFilename LIKE :param").append(paramIndex);
				paramIndex++;
			}
		} else {
			for (String ignored : packagingYearsMonthsFilter) {
				for (String ignored1 : dirsToCheck) {
					if (paramIndex > 0) {
						hql.append(" OR ");
					}
					hql.append("i.pdfFilename LIKE :param").append(paramIndex);
					paramIndex++;
				}
			}
		}
		hql.append(")");
		javax.persistence.Query query = getEntityManager().createQuery(hql.toString());
		paramIndex = 0;
		if (CollectionUtils.isEmpty(packagingYearsMonthsFilter)) {
			for (String dir : dirsToCheck) {
				// Without a month filter, POST gives %/POST/%, which matches that directory
				// anywhere in the path.
				query.setParameter("param" + paramIndex, "%/" + dir + "/%");
				paramIndex++;
			}
		} else {
			for (String ym : packagingYearsMonthsFilter) {
				for (String dir : dirsToCheck) {
					// For month 2024/03 and directory POST the pattern is 2024/03/%/POST/%, so the
					// filename must start with the month and have the directory as a folder
					// further down.
					query.setParameter("param" + paramIndex, ym + "/%/" + dir + "/%");
					paramIndex++;
				}
			}
		}

		return (long)query.getSingleResult();
	}

	/**
	 * Applies the same filters as countNotPackagedInvoices but writes the values into the string,
	 * because the scroll query is created from the text alone; the first seven characters are the
	 * YYYY/MM key, and sorting on them hands out months oldest first.
	 */
	public String getNotPackagedInvoicesQuery() {
		Set<String> dirsToCheck = (postDirectories != null && !postDirectories.isEmpty()) ? postDirectories : Set.of(POST_DIR_DEFAULT_VALUE);
		StringBuilder jpql = new StringBuilder(
				"SELECT DISTINCT SUBSTRING(i.pdfFilename, 1, 7) "
						+ "FROM Invoice i "
						+ "WHERE i.pdfFilename IS NOT NULL "
						+ "AND (booleanFromJson(i.cfValues, PACKAGED, boolean, boolean) = false "
						+ "     OR booleanFromJson(i.cfValues, PACKAGED, boolean, boolean) IS NULL) ");
		jpql.append("AND (");
		int paramIndex = 0;
		if (CollectionUtils.isEmpty(packagingYearsMonthsFilter)) {
			for (String dir : dirsToCheck) {
				if (paramIndex > 0) {
					jpql.append(" OR ");
				}
				// quotes are doubled so the directory stays inside the literal
				jpql.append("i.pdfFilename LIKE '%/")
						.append(dir.replace("'", "''"))
						.append("/%'");
				paramIndex++;
			}
		} else {
			for (String ym : packagingYearsMonthsFilter) {
				for (String dir : dirsToCheck) {
					if (paramIndex > 0) {
						jpql.append(" OR ");
					}
					// Month values go in unescaped because YEAR_MONTH_PATTERN admitted only digits
					// and a slash.
					jpql.append("i.pdfFilename LIKE '")
							.append(ym).append("/%/")
							.append(dir.replace("'", "''")).append("/%'");
					paramIndex++;
				}
			}
		}
		jpql.append(") ");
		jpql.append("ORDER BY SUBSTRING(i.pdfFilename, 1, 7)");
		return jpql.toString();
	}

	/**
	 * The month filter is not applied again here, since the month itself came from the filtered
	 * scroll; SUBSTRING on a null pdfFilename never equals the month, so null filenames drop out.
	 */
	private List<InvoiceInfoDto> getInvoicesForMonth(String yearMonth) {
		Set<String> dirsToCheck = (postDirectories != null && !postDirectories.isEmpty()) ? postDirectories : Set.of(POST_DIR_DEFAULT_VALUE);
		StringBuilder hql = new StringBuilder(
				"SELECT new org.cyberix.api.dto.invoice.InvoiceInfoDto(i.id, i.pdfFilename) "
						+ "FROM Invoice i "
						+ "WHERE SUBSTRING(i.pdfFilename, 1, 7) = :month "
						+ "AND (booleanFromJson(i.cfValues,PACKAGED,boolean,boolean) = false "
						+ "     OR booleanFromJson(i.cfValues, PACKAGED, boolean, boolean) IS NULL) ");
		hql.append("AND (");
		int idx = 0;
		for (String ignored : dirsToCheck) {
			if (idx > 0) {
				hql.append(" OR ");
			}
			hql.append("i.pdfFilename LIKE :dir")
					.append(idx);
			idx++;
		}
		hql.append(") ");
		TypedQuery<InvoiceInfoDto> query = getEntityManager().createQuery(hql.toString(), InvoiceInfoDto.class);
		query.setParameter("month", yearMonth);
		idx = 0;
		for (String dir : dirsToCheck) {
			query.setParameter("dir" + idx, "%/" + dir + "/%");
			idx++;
		}

		return query.getResultList();
	}

	/**
	 * Sets PACKAGED in cf_values for every id in packagedInvoices and returns the row count
	 * reported by the update.
	 */
	private int markInvoicesAsPackaged() {
		if (CollectionUtils.isEmpty(packagedInvoices)) {
			return 0;
		}
		// the casts' colons are escaped so they are not read as named parameters
		String sql = """
				UPDATE billing_invoice
				SET cf_values = jsonb_set(
				    CASE
				        WHEN cf_values IS NULL OR cf_values = '' THEN '{}'\\:\\:jsonb
				        WHEN jsonb_typeof(cf_values\\:\\:jsonb) <> 'object' THEN '{}'\\:\\:jsonb
				        ELSE cf_values\\:\\:jsonb
				    END,
				    '{PACKAGED}',
				    '[{"boolean": true}]'\\:\\:jsonb,
				    true
				)
				WHERE id IN (:invoiceIds)
			""";

		// The CASE turns a null, empty or non-object cf_values into an empty JSON object before
		// jsonb_set adds PACKAGED; its final true argument creates the key when it is absent.
		javax.persistence.Query query = getEntityManager().createNativeQuery(sql);
		query.setParameter("invoiceIds", packagedInvoices);
		int updated = query.executeUpdate();
		log.info("Updated {} invoices as PACKAGED=true", updated);
		return updated;
	}

	/**
	 * Splits 2024/03 into year 2024 and month 03, then writes the control CSV and the zip into the
	 * working directory before moving the zip; any failure is rethrown as BusinessException.
	 */
	private void createMonthlyPackage(List<File> pdfFiles, String yearMonth) {
		String[] parts = yearMonth.split("/");
		if (parts.length != 2) {
			log.error("Invalid yearMonth format: {}", yearMonth);
			throw new BusinessException("Invalid yearMonth format: " + yearMonth);
		}
		String year = parts[0];
		String month = parts[1];
		try {
			File controlFile = generateControlFile(pdfFiles.toArray(new File[0]), year, month);
			File zipFile = createZip(pdfFiles.toArray(new File[0]), controlFile, year, month);
			if (!Files.exists(packagingTargetDirectoryPath)) {
				Files.createDirectories(packagingTargetDirectoryPath);
			}
			// REPLACE_EXISTING lets a rerun for the same month overwrite the earlier zip, which
			// has the same name.
			Files.move(zipFile.toPath(), packagingTargetDirectoryPath.resolve(zipFile.getName()), StandardCopyOption.REPLACE_EXISTING);
			log.info("Monthly invoice package created successfully for period {}/{}", year, month);
		} catch (Exception e) {
			log.error("Failed to create monthly invoice package for period {}", yearMonth, e);
			throw new BusinessException("Failed to create monthly invoice package for period " + yearMonth, e);
		}
	}

	/**
	 * Each resource is checked for null because initialization may have stopped before opening it.
	 */
	private void finalizeProcess(JobExecutionResultImpl jobExecutionResult) {
		if (scrollableResults != null) {
			scrollableResults.close();
		}
		if (statelessSession != null) {
			statelessSession.close();
		}
		// The control files left in the working directory are deleted with it.
		if (workingDirectory != null) {
			// Only files directly inside the directory are removed, and that is where this job
			// writes everything.
			for (File file : workingDirectory.toFile().listFiles()) {
				file.delete();
			}
			workingDirectory.toFile().delete();
			// Setting the field to null keeps a second call from repeating the cleanup.
			workingDirectory = null;
		}
	}

	/**
	 * Splits on semicolons and keeps trimmed, valid entries in input order, so "2024/03; 2024/13
	 * ;2023/12" gives 2024/03 and 2023/12; if every entry is invalid the set is empty and no month
	 * filter applies.
	 */
	private Set<String> buildPackagingYearsMonthsFilter(String param) {
		if (StringUtils.isBlank(param)) {
			return Collections.emptySet();
		}
		Set<String> yearsMonths = new LinkedHashSet<>();
		for (String entry : param.split(";")) {
			String value = entry.trim();
			if (!YEAR_MONTH_PATTERN.matcher(value).matches()) {
				log.warn("Invalid PACKAGING_MONTHS value ignored: {}", value);
			} else {
				yearsMonths.add(value);
			}
		}
		log.info("Packaging filter enabled: {}", yearsMonths);
		return yearsMonths;
	}

	/**
	 * Splits on semicolons, trims, drops empty entries and upper-cases, so "post; mail;;Post"
	 * gives POST and MAIL; a value made only of separators yields an empty set, and the queries
	 * then fall back to POST.
	 */
	private Set<String> buildDeliveryDirectories(String param) {
		if (StringUtils.isBlank(param)) {
			log.warn("postDirectories parameter missing. Defaulting to {}", POST_DIR_DEFAULT_VALUE);
			return Set.of(POST_DIR_DEFAULT_VALUE);
		}
		Set<String> dirs = Arrays.stream(param.split(";"))
				.map(String::trim)
				.filter(s -> !s.isEmpty())
				.map(String::toUpperCase)
				.collect(Collectors.toSet());
		log.info("Delivery directories configured: {}", dirs);
		return dirs;
	}

	/**
	 * Loads the whole PDF with PDFBox to read its page count; an unreadable file throws
	 * IOException, which fails the whole month.
	 */
	private static int countPages(File pdf) throws IOException {
		try (PDDocument document = PDDocument.load(pdf)) {
			return document.getNumberOfPages();
		}
	}

	private String require(JobInstance jobInstance, String key) {
		String value = (String) getParamOrCFValue(jobInstance, key);
		if (StringUtils.isBlank(value)) {
			throw new BusinessException("Missing mandatory parameter: " + key);
		}
		return value;
	}

	private Path resolvePath(JobInstance jobInstance, String key) {
		String path = (String) getParamOrCFValue(jobInstance, key);
		if (StringUtils.isBlank(path)) {
			throw new IllegalArgumentException("Missing or blank parameter: " + key);
		}
		return resolvePath(path);
	}

	/**
	 * Joins the non-blank segments under the chroot directory after dropping one leading slash
	 * from each, so /invoices and 2024/03/a/POST/x.pdf become
	 * chroot/invoices/2024/03/a/POST/x.pdf; returns null when no segment is left.
	 */
	private Path resolvePath(String... paths) {
		if (paths == null || paths.length == 0) {
			return null;
		}
		String chroot = paramBeanFactory.getChrootDir();
		List<String> normalizedPaths = new ArrayList<>();
		for (String path : paths) {
			if (!StringUtils.isBlank(path)) {
				String normalizedPath = path.startsWith("/") ? path.substring(1) : path;
				normalizedPaths.add(normalizedPath);
			}
		}
		if (normalizedPaths.isEmpty()) {
			return null;
		}
		return Paths.get(chroot, normalizedPaths.toArray(new String[0]));
	}

	/**
	 * Writes the header, one row per PDF with its file name and page count, then a totals row; two
	 * PDFs of 3 and 5 pages end with the row "2,8,".
	 */
	private File generateControlFile(File[] pdfFiles, String year, String month) throws Exception {
		File controlFile = buildFile(workingDirectory, controlFileNamePrefix, year, month, ".csv");
		int totalFiles = 0;
		int totalPages = 0;
		try (PrintWriter writer = new PrintWriter(controlFile)) {
			writer.println(CONTROL_FILE_HEADER);
			for (File pdf : pdfFiles) {
				int pages = countPages(pdf);
				writer.println(pdf.getName() + "," + pages + ",");
				totalFiles++;
				totalPages += pages;
			}
			writer.println(totalFiles + "," + totalPages + ",");
		}
		return controlFile;
	}

	/**
	 * Entries are stored under the file name alone, PDFs first and the control file last; two PDFs
	 * with the same name from different folders make putNextEntry throw, which fails the month.
	 */
	private File createZip(File[] pdfFiles, File controlFile, String year, String month) throws IOException {
		File zipFile = buildFile(workingDirectory, zipFileNamePrefix, year, month, ".zip");
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
			for (File pdf : pdfFiles) {
				addToZip(pdf, zos);
			}
			addToZip(controlFile, zos);
		}
		return zipFile;
	}

	private static void addToZip(File file, ZipOutputStream zos) throws IOException {
		// The input is opened before the entry is started, so a missing file throws before an
		// empty entry is written.
		try (FileInputStream fis = new FileInputStream(file)) {
			zos.putNextEntry(new ZipEntry(file.getName()));
			fis.transferTo(zos);
			zos.closeEntry();
		}
	}

	private EntityManager getEntityManager() {
		return emWrapper.getEntityManager();
	}

	/**
	 * Builds prefix_year_month plus the extension, so INV, 2024, 03 and .zip give INV_2024_03.zip;
	 * the same month always gets the same name.
	 */
	private File buildFile(Path workingDirectory, String fileNamePrefix, String year, String month, String extension) {
		String fileName = fileNamePrefix + "_" + year + "_" + month + extension;
		return new File(workingDirectory.toFile(), fileName);
	}
}
