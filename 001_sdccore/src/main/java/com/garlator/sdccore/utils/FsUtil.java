/*
 * Keeps the SDC's persistent state as plain files under one storage root: Tax Core configuration
 * per card serial, invoice counters and the latest invoice per card, timestamps, and audit package
 * JSON files. Path constants build every location, and the small read and write helpers wrap
 * Commons IO. Path-based readers return null for a missing file, while writers create any missing
 * parent directories. Audit packages flow from saveAuditPackage into a per-UID directory, are
 * moved to a '{uid}-backup' directory after a local audit, and are deleted from there after a
 * remote audit. Each of those steps picks files by the counter parsed from their names, compared
 * against a stored reference invoice, and AppState is loaded from disk only when all four required
 * config files exist.
 */
package com.garlator.sdccore.utils;

import com.garlator.sdccore.AppState;
import com.garlator.sdccore.api.model.AuditPackage;
import com.garlator.sdccore.api.model.TaxCoreApiToken;
import com.garlator.sdccore.api.model.TaxCoreConfiguration;
import com.garlator.sdccore.api.model.TaxRateGroup;
import com.garlator.sdccore.api.model.invoice.LatestInvoice;
import com.garlator.sdccore.utils.helpers.ComparableFilePair;
import com.garlator.sdccore.utils.helpers.FileDrive;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FsUtil {

    private final static Logger logger = LogManager.getLogger(FsUtil.class);

    /**
     * Relative, so every path built from it resolves against the JVM's working directory.
     */
    private final static String STORAGE_RELATIVE_PATH = "../fs";
    public final static String DIR_PARAMS = STORAGE_RELATIVE_PATH + File.separator + "params";            // local parameter files (invoice counters, timestamps, latest invoice)
    public final static String DIR_PARAMS_CONFIG = DIR_PARAMS + File.separator + "config";               // config files from Tax Core which are used by controller
    public final static String FN_TC_TAX_GROUPS = "tc_tax_groups";                                      // i.e. ../fs/params/config/{card_serial}/tc_tax_groups (all tax groups as returned from tc)
    public final static String FN_TC_ENVIRONMENT = "tc_environment";                                    // i.e. ../fs/params/config/{card_serial}/tc_environment (TC environment as returned from tc)
    public final static String FN_TC_VERIFICATION_URL = "tc_verification_url";                          // i.e. ../fs/params/config/{card_serial}/tc_verification_url (verification url as returned from tc)
    public final static String FN_NTP_SERVER_URL = "ntp_server_url";                                    // i.e. ../fs/params/config/{card_serial}/ntp_server_url (ntp server url as returned from tc)
    public final static String FN_TC_API_TOKEN = "tc_api_token";                                        // i.e. ../fs/params/config/{card_serial}/tc_api_token (as returned from tc)

    public final static String FN_LAST_REMOTE_AUDIT_TIME = DIR_PARAMS + File.separator + "last_remote_audit_time";  // last remote audit time (Unix timestamp)
    public final static String FN_LAST_INVOICE_NUMBER = DIR_PARAMS + File.separator + "last_invoice_number";        // last created invoice number for the current fiscal device (all invoice types)
    public final static String FN_LATEST_INVOICE = DIR_PARAMS + File.separator + "latest_invoice";        // last created invoice for the current fiscal device (all invoice types)

    public final static String FN_LOCAL_AUDIT_LATEST_INVOICE = DIR_PARAMS + File.separator + "localAuditLatestInvoice"; // last (latest) invoice number used in the local audit package
    public final static String FN_REMOTE_AUDIT_LATEST_INVOICE = DIR_PARAMS + File.separator + "remoteAuditLatestInvoice"; // last (latest) invoice number used in the remote audit package

    public final static String FN_LAST_SDC_TIMESTAMP = DIR_PARAMS + File.separator + "last_sdc_timestamp";      // last timestamp created by the SDC
    public final static String DIR_AUDIT = STORAGE_RELATIVE_PATH + File.separator + "audit";                    // all audit files which were successfully generated but not submitted

    public final static String DIR_NAME_AUDIT_BACKUP = "backup";                                                         // suffix of the audit directory where audit files are moved after successful local audit

    /**
     * Must run before createAuditDirectory, because createDir creates only the last path element.
     */
    public static void createLocalFileStorage() {
        createDir(STORAGE_RELATIVE_PATH);
    }

    public static void createAuditDirectory() {
        createDir(DIR_AUDIT);
    }

    /**
     * mkdir makes only the final directory and returns false, without an exception, when the
     * parent is missing or creation fails, so nested paths need their parents created first.
     */
    public static void createDir(String path) {
        File directory = new File(path);
        if (!directory.exists()) {
            directory.mkdir();
        }
    }

    public static boolean fileExists(String path) {
        File file = new File(path);
        return file.exists();
    }

    /**
     * Only an existing regular file passes; a directory or a path that does not exist (isFile is
     * false for both) throws IllegalArgumentException, while deleteQuietly hides any failure of
     * the delete itself.
     */
    public static void deleteFile(File file) {
        if (file.isFile()) {
            FileUtils.deleteQuietly(file);
            return;
        }
        throw new IllegalArgumentException("deleting SDC directories is forbidden");
    }

    public static void deleteFile(String path) {
        File file = new File(path);
        deleteFile(file);
    }

    /**
     * Stops at the first entry deleteFile rejects, leaving later entries in place; a null array
     * throws NullPointerException.
     */
    public static void deleteFiles(File[] files) {
        for (File f : files) {
            deleteFile(f);
        }
    }

    /**
     * Commons IO creates missing parent directories and overwrites any existing file, so writes
     * into params/config/{serial} need no createDir call.
     */
    public static void writeFile(String path, byte[] data) throws IOException {
        File file = new File(path);
        FileUtils.writeByteArrayToFile(file, data);
    }

    public static void writeFile(String path, String data) throws IOException {
        File file = new File(path);
        FileUtils.writeStringToFile(file, data, StandardCharsets.UTF_8);
    }

    /**
     * A missing path gives null, not an exception; the audit routines pass that null on to mean
     * there is no reference invoice.
     */
    public static String readFileToString(String path) throws IOException {
        if (!fileExists(path)) {
            return null;
        }

        File file = new File(path);
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    /**
     * Unlike the path overload, a missing file throws IOException instead of returning null.
     */
    public static String readFileToString(File file) throws IOException {
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    public static byte[] readFileToByteArray(String path) throws IOException {
        if (!fileExists(path)) {
            return null;
        }

        File file = new File(path);
        return FileUtils.readFileToByteArray(file);
    }

    /**
     * Throws for a missing file, unlike the path overload above.
     */
    public static byte[] readFileToByteArray(File file) throws IOException {
        return FileUtils.readFileToByteArray(file);
    }

    /**
     * The true argument makes Commons IO create the destination directory if absent, which
     * backUpAuditPackage relies on for the first backup of a UID.
     */
    public static void moveFile(File file, File destinationDirectory) throws IOException {
        FileUtils.moveFileToDirectory(file, destinationDirectory, true);
    }

    /**
     * The true argument keeps the source's last-modified date on the copy.
     */
    public static void copyFile(File file, File destinationDirectory) throws IOException {
        FileUtils.copyFileToDirectory(file, destinationDirectory, true);
    }

    /**
     * Moves rather than copies, so the package leaves the '{uid}' submission directory; for UID
     * 'ABCD1234' the target is '../fs/audit/ABCD1234-backup'.
     */
    public static void backUpAuditPackage(File auditPackageFile, String taxCardUid) throws IOException {
        String auditBackUpDirPath = DIR_AUDIT + File.separator + taxCardUid + "-" + DIR_NAME_AUDIT_BACKUP;
        File backupDir = new File(auditBackUpDirPath);
        moveFile(auditPackageFile, backupDir);
    }

    /**
     * The API token file is not part of this check, so configuration counts as present without it.
     */
    public static boolean isTaxCoreConfigurationOnFs(String cardSerial) {
        return (
                fileConfigExists(cardSerial, FN_TC_TAX_GROUPS) &&
                fileConfigExists(cardSerial, FN_TC_ENVIRONMENT) &&
                fileConfigExists(cardSerial, FN_TC_VERIFICATION_URL) &&
                fileConfigExists(cardSerial, FN_NTP_SERVER_URL)
            );
    }

    /**
     * The tax card certificate must already be set in appState, since its serial picks the config
     * directory; appState is changed only when all four files exist, otherwise it is left
     * untouched and false is returned.
     */
    public static boolean initializeSdcFromFs(AppState appState) throws IOException {
        String cardSerial = appState.getTaxCardCertificate().getSubject().getSerialNumber();
        if (isTaxCoreConfigurationOnFs(cardSerial)) {
            appState.setAllTaxRateGroups(readTaxCoreAllTaxGroupsFromFs(cardSerial));
            appState.setTaxCoreConfiguration(readTaxCoreEnvironmentFromFs(cardSerial));
            appState.setTaxCoreVerificationUrl(readTaxCoreVerificationUrlFromFs(cardSerial));
            appState.setNtpServerUrl(readTaxCoreNtpServerUrlFromFs(cardSerial));
            return true;
        }
        return false;
    }

    public static List<TaxRateGroup> readTaxCoreAllTaxGroupsFromFs(String cardSerial) throws IOException {
        if (!fileConfigExists(cardSerial, FN_TC_TAX_GROUPS)) {
            return null;
        }

        String allTaxRatesJson = readConfigFileToString(cardSerial, FN_TC_TAX_GROUPS);
        // Uses the zoned date-time Gson setup for dates inside the stored groups; the anonymous
        // TypeToken keeps the List element type for Gson.
        return JsonUtil.gsonBuilderWithZonedDtDeser.create().fromJson(allTaxRatesJson, new TypeToken<List<TaxRateGroup>>() {}.getType());
    }

    public static TaxCoreConfiguration readTaxCoreEnvironmentFromFs(String cardSerial) throws IOException {
        if (!fileConfigExists(cardSerial, FN_TC_ENVIRONMENT)) {
            return null;
        }

        String taxCoreConfigJson = readConfigFileToString(cardSerial, FN_TC_ENVIRONMENT);
        // Plain Gson with no date adapters, unlike the tax groups and API token readers.
        return new Gson().fromJson(taxCoreConfigJson, TaxCoreConfiguration.class);
    }

    public static String readTaxCoreVerificationUrlFromFs(String cardSerial) throws IOException {
        if (!fileConfigExists(cardSerial, FN_TC_VERIFICATION_URL)) {
            return null;
        }

        // Returned exactly as stored, with no trimming of whitespace or newlines.
        return readConfigFileToString(cardSerial, FN_TC_VERIFICATION_URL);
    }

    public static String readTaxCoreNtpServerUrlFromFs(String cardSerial) throws IOException {
        if (!fileConfigExists(cardSerial, FN_NTP_SERVER_URL)) {
            return null;
        }

        return readConfigFileToString(cardSerial, FN_NTP_SERVER_URL);
    }

    /**
     * Not covered by isTaxCoreConfigurationOnFs, so this can return null even after
     * initializeSdcFromFs returned true.
     */
    public static TaxCoreApiToken readTaxCoreApiTokenFromFs(String cardSerial) throws IOException {
        if (!fileConfigExists(cardSerial, FN_TC_API_TOKEN)) {
            return null;
        }

        String apiTokenJson = readConfigFileToString(cardSerial, FN_TC_API_TOKEN);
        // Parsed with the local date-time Gson setup, not the zoned one used for tax groups.
        return JsonUtil.gsonBuilderWithLocalDtDeser.create().fromJson(apiTokenJson, TaxCoreApiToken.class);
    }

    /**
     * Reads the shared file that saveLastInvoiceNumber overwrites for every card, so it holds the
     * number saved last by any card.
     */
    public static String readLastInvoiceNumberFromFs() throws IOException {
        if (!fileExists(FN_LAST_INVOICE_NUMBER)) {
            return null;
        }

        return readFileToString(FN_LAST_INVOICE_NUMBER);
    }

    /**
     * For serial 'ABCD1234' this reads 'last_invoice_number_ABCD1234' in the params directory.
     */
    public static String readLastInvoiceNumberFromFs(String cardSerialUid) throws IOException {
        String fileName = FsUtil.FN_LAST_INVOICE_NUMBER + "_" + cardSerialUid;

        if (!fileExists(fileName)) {
            return null;
        }

        return readFileToString(fileName);
    }

    /**
     * Falls back to 0 for a missing file or any content parseLong rejects; a trailing newline, as
     * in '1700000000\n', already makes the content unparsable.
     */
    public static long readLastRemoteAuditTimeFromFs() throws IOException {
        if (!fileExists(FN_LAST_REMOTE_AUDIT_TIME)) {
            return 0;
        }

        String lastRemoteAuditTime = readFileToString(FN_LAST_REMOTE_AUDIT_TIME);
        if (lastRemoteAuditTime == null) {
            return 0;
        }

        try {
            return Long.parseLong(lastRemoteAuditTime);
        } catch (Exception ignored) {
        }
        return 0;
    }

    /**
     * Same parsing rules as the remote audit time, but the fallback is the current time in epoch
     * seconds, so a missing or unparsable file never yields 0.
     */
    public static long readLastSdcTimestampFromFs() throws IOException {
        if (!fileExists(FN_LAST_SDC_TIMESTAMP)) {
            return ZonedDateTime.now().toEpochSecond();
        }

        String lastSdcTimestamp = readFileToString(FN_LAST_SDC_TIMESTAMP);
        if (lastSdcTimestamp == null) {
            return ZonedDateTime.now().toEpochSecond();
        }

        try {
            return Long.parseLong(lastSdcTimestamp);
        } catch (Exception ignored) {
        }
        return ZonedDateTime.now().toEpochSecond();
    }

    public static void saveAuditPackage(AuditPackage auditPackage, String taxCardUid, long ordinalNumber) throws IOException {
        // Serialised with default Gson plus pretty printing, without the date adapters used when
        // reading.
        String auditPackageJson = new GsonBuilder().setPrettyPrinting().create().toJson(auditPackage);
        FsUtil.saveAuditPackage(auditPackageJson, taxCardUid, ordinalNumber);
    }

    /**
     * createDir makes only the '{uid}' level, so DIR_AUDIT must already exist.
     */
    public static void saveAuditPackage(String auditPackageJson, String taxCardUid, long ordinalNumber) throws IOException {
        String auditDirPath = DIR_AUDIT + File.separator + taxCardUid;
        createDir(auditDirPath);

        // UID 'ABCD1234' and ordinal 33 give 'ABCD1234-ABCD1234-33.json', the shape
        // getTotalCounterFromInvoiceNumber parses back to 33.
        String fileName = auditDirPath + File.separator + String.format("%s-%s-%d.json", taxCardUid, taxCardUid, ordinalNumber);
        writeFile(fileName, auditPackageJson);
    }

    /**
     * The per-card file is written first and the shared file second; if the first write throws,
     * neither is updated, and if the second throws, only the per-card file is current.
     */
    public static void saveLastInvoiceNumber(String cardSerialUid, String invoiceNumber) throws IOException {
        String fileName = FsUtil.FN_LAST_INVOICE_NUMBER + "_" + cardSerialUid;
        FsUtil.writeFile(fileName, invoiceNumber);
        FsUtil.writeFile(FsUtil.FN_LAST_INVOICE_NUMBER, invoiceNumber);
    }

    public static void saveLatestInvoice(LatestInvoice latestInvoice) throws IOException {
        // Keyed by the card serial inside the invoice, so each card keeps only its most recent
        // invoice and a new save replaces the old one.
        String fileName = FsUtil.FN_LATEST_INVOICE + "_" + latestInvoice.getCardSerialUid();
        String json = new GsonBuilder().setPrettyPrinting().create().toJson(latestInvoice);
        FsUtil.writeFile(fileName, json);
    }

    /**
     * requestId must not be null; the stored invoice comes back only when its request id equals
     * the given one, so a lookup for any earlier request yields null even though the file exists.
     */
    public static LatestInvoice getLatestInvoice(String requestId, String cardSerialUid) throws IOException {
        String fileName = FsUtil.FN_LATEST_INVOICE + "_" + cardSerialUid;
        if (!fileExists(fileName)) {
            return null;
        }

        String json = FsUtil.readFileToString(fileName);
        LatestInvoice latestInvoice = JsonUtil.gsonBuilderWithZonedDtDeser.create().fromJson(json, LatestInvoice.class);
        return (requestId.equals(latestInvoice.getRequestId())) ? latestInvoice : null;
    }

    /**
     * Order comes from ComparableFilePair's compareTo; the result is null when the path is missing
     * or not a directory, since listFiles returns null then, and subdirectories are included
     * alongside files.
     */
    public static File[] getFilesFromDirSortedByLastModified(String dirPath) {
        File directory = new File(dirPath);

        // List all files in dir
        File[] files = directory.listFiles();

        if (files != null) {
            ComparableFilePair[] pairs = new ComparableFilePair[files.length];
            for (int i = 0; i< files.length; ++i) {
                pairs[i] = new ComparableFilePair(files[i]);
            }

            // Sort using the ordering defined by ComparableFilePair
            Arrays.sort(pairs);

            // Writes the sorted files back into the array listFiles returned, which is then handed
            // to the caller.
            for (int i = 0; i< files.length; ++i) {
                files[i] = pairs[i].f;
            }
        }

        return files;
    }

    // "{UID}"
    public static File[] getAuditPackagesForSubmittingByUid(String uid) {
        String dirPath = DIR_AUDIT + File.separator + uid;
        return getFilesFromDirSortedByLastModified(dirPath);
    }

    // "{UID}-{DIR_NAME_AUDIT_BACKUP}"
    public static File[] getCandidateAuditPackagesForDeletingByUid(String uid) {
        String dirPath = DIR_AUDIT + File.separator + uid + "-" + DIR_NAME_AUDIT_BACKUP;
        return getFilesFromDirSortedByLastModified(dirPath);
    }

    /**
     * Entries are kept only when they are directories with names of exactly 8 characters; the
     * '-backup' suffix adds 7, so for 8-character UIDs the backup directories are left out.
     */
    public static List<File> getExistingAuditPackageDirectories() {
        File directory = new File(DIR_AUDIT);
        List<File> auditPackageDirectories = new ArrayList<>();

        // List all files in audit dir
        File[] files = directory.listFiles();

        if (files != null) {
            for (File file : files) {
                if (file.isDirectory() && file.getName().length() == 8) {
                    auditPackageDirectories.add(file);
                }
            }
        }

        return auditPackageDirectories;
    }

    public static List<FileDrive> getAvailableDrives(boolean removableOnly) {
        return SystemDrives.getAvailableDrives(removableOnly);
    }

    public static boolean isExternalDiskPresent() {
        return SystemDrives.isRemovableDrivePresent();
    }

    /**
     * Entries start with the folder's own name because no prefix is passed; closing the
     * ZipOutputStream at the end of the try block writes the archive's central directory, which
     * the flush calls alone do not.
     */
    public static void zipFolder(String folderAbsolutePath, String zipFileFullPath) throws Exception {
        try (FileOutputStream fos = new FileOutputStream(zipFileFullPath); ZipOutputStream zos = new ZipOutputStream(fos)) {
            addDirToZipArchive(zos, new File(folderAbsolutePath), null);

            zos.flush();
            fos.flush();
        }
    }

    /**
     * Recurses with the accumulated entry name as prefix, and empty directories add no entry. For
     * example, root "audit" containing "a/b.json" gives the entry "audit/a/b.json", with the
     * slash the zip format uses on every system.
     */
    public static void addDirToZipArchive(ZipOutputStream zos, File fileToZip, String parentDirectoryName) throws Exception {
        if (fileToZip == null || !fileToZip.exists()) {
            return;
        }

        String zipEntryName = fileToZip.getName();
        if (parentDirectoryName!=null && !parentDirectoryName.isEmpty()) {
            zipEntryName = parentDirectoryName + "/" + fileToZip.getName();
        }

        if (fileToZip.isDirectory()) {
            for (File file : fileToZip.listFiles()) {
                addDirToZipArchive(zos, file, zipEntryName);
            }
        } else {
            // Copies in 8 KB chunks; read returns -1 at end of stream, which ends the loop.
            byte[] buffer = new byte[8192];
            try (FileInputStream fis = new FileInputStream(fileToZip)) {
                // The entry is opened only after the input stream opens, so an unreadable file
                // adds no entry and its exception propagates up to zipFolder.
                zos.putNextEntry(new ZipEntry(zipEntryName));
                int length;
                while ((length = fis.read(buffer)) > 0) {
                    zos.write(buffer, 0, length);
                }
                zos.closeEntry();
            }
        }
    }

    /**
     * Returns the name of the last element, extension included; fed from
     * getFilesFromDirSortedByLastModified, that is the last file in that sort order, and null or
     * empty input gives null.
     */
    public static String getLastInvoiceNumber(File[] files) {
        if (files != null && files.length != 0) {
            return files[files.length-1].getName();
        }
        return null;
    }

    /**
     * Keeps files whose counter is at most the reference's. A name that does not parse excludes
     * that file, and a missing or unparsable reference excludes all. With a reference counter of 33,
     * "...-33.json" and "...-12.json" are kept and "...-34.json" is dropped.
     */
    public static List<File> getInvoicesCompareByCounterNotGreater(File[] inputFiles, String referenceFileName) {
        List<File> outputFiles = new ArrayList<>();

        for (File file : inputFiles) {
            Long counter = getTotalCounterFromInvoiceNumber(file.getName());
            // Recomputed on every iteration although it does not depend on the file.
            Long referenceCounter = referenceFileName != null ? getTotalCounterFromInvoiceNumber(referenceFileName) : null;
            if (counter != null && referenceCounter != null && counter <= referenceCounter) {
                outputFiles.add(file);
            }
        }

        return outputFiles;
    }

    /**
     * Any other shape gives null instead of an exception: 'ABCD1234-ABCD1234-33.json' splits on
     * the dot into two fields, the first splits on '-' into three, and the third, '33', passes
     * StringUtil.isNumeric and gives 33, while a name with a second dot or a UID containing '-'
     * yields null.
     */
    public static Long getTotalCounterFromInvoiceNumber(String invoiceNumber) {
        // get invoice number counter: 1-1-1.33 -> 1-1-1
        String[] fields = invoiceNumber.split("\\.");
        if (fields.length == 2) {
            // extract total invoice number counter: 1-1-1 -> 1
            fields = fields[0].split("-");
            for (String ignored : fields) {
            }
            if (fields.length == 3 && StringUtil.isNumeric(fields[2])) {
                return Long.parseLong(fields[2]);
            }
        }

        return null;
    }

    /**
     * Moves packages whose counters are at most the one in 'localAuditLatestInvoice_{serial}' from
     * '{serial}' into '{serial}-backup'; a missing reference file reads as null and moves nothing,
     * a failure on one file is logged while the rest still move, and an error reading the
     * reference propagates.
     */
    public static void backUpAuditPackagesAfterSuccessfulLocalAudit(String cardSerialNumber) throws Exception {
        File[] availableAuditPackages = FsUtil.getAuditPackagesForSubmittingByUid(cardSerialNumber);
        if (availableAuditPackages != null && availableAuditPackages.length > 0) {
            List<File> filesToBackup = FsUtil.getInvoicesCompareByCounterNotGreater(availableAuditPackages, FsUtil.readFileToString(FsUtil.FN_LOCAL_AUDIT_LATEST_INVOICE + "_" + cardSerialNumber));
            for (File file : filesToBackup) {
                try {
                    FsUtil.backUpAuditPackage(file, cardSerialNumber);
                } catch (Exception exc) {
                    logger.error("Back up audit file error", exc);
                }
            }
        }
    }

    /**
     * Works only on the backup directory, so a package is deleted after a remote audit only if a
     * local audit has already moved it there; the reference comes from
     * 'remoteAuditLatestInvoice_{serial}'.
     */
    public static void deleteAuditPackagesAfterSuccessfulRemoteAudit(String cardSerialNumber) throws Exception {
        // get candidate audit packages for deleting
        File[] availableAuditPackages = FsUtil.getCandidateAuditPackagesForDeletingByUid(cardSerialNumber);

        if (availableAuditPackages != null && availableAuditPackages.length > 0) {
            // exclude (don't delete) last audit packages (> remote audit last invoice number)
            List<File> filesToDelete = FsUtil.getInvoicesCompareByCounterNotGreater(availableAuditPackages, FsUtil.readFileToString(FsUtil.FN_REMOTE_AUDIT_LATEST_INVOICE + "_" + cardSerialNumber));

            // delete
            for (File file : filesToDelete) {
                // Per-file failures, including deleteFile rejecting a directory, are logged and
                // the loop moves on.
                try {
                    logger.info("Deleting file " + file.getAbsolutePath());
                    FsUtil.deleteFile(file);
                } catch (Exception exc) {
                    logger.error("Deleting file error", exc);
                }
            }
        }
    }

    /**
     * Every exception is swallowed, so callers cannot tell whether all files went; a subdirectory
     * makes deleteFile throw, leaving it and any entries listed after it in place.
     */
    public static void deleteFilesFromDirectory(String dirPath) {
        try {
            if (!fileExists(dirPath)) {
                return;
            }

            File directory = new File(dirPath);

            directory.listFiles();

            deleteFiles(directory.listFiles());
            return;
        } catch (Exception ignored) {
        }
    }

    /**
     * Serial 'ABCD1234' and 'tc_environment' give '../fs/params/config/ABCD1234/tc_environment',
     * joined with the platform separator.
     */
    private static String getConfigFileFullPath(String cardSerial, String fileName) {
        return FsUtil.DIR_PARAMS_CONFIG + File.separator + cardSerial + File.separator + fileName;
    }

    public static boolean fileConfigExists(String cardSerial, String fileName) {
        return fileExists(getConfigFileFullPath(cardSerial, fileName));
    }

    public static String readConfigFileToString(String cardSerial, String fileName) throws IOException {
        return readFileToString(getConfigFileFullPath(cardSerial, fileName));
    }

    /**
     * Replaces the whole file; writeFile creates the per-serial directory on first use.
     */
    public static void writeConfigFile(String cardSerial, String fileName, String fileContent) throws IOException {
        writeFile(getConfigFileFullPath(cardSerial, fileName), fileContent);
    }
}
