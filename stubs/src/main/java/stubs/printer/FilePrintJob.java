package stubs.printer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import javax.print.Doc;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.attribute.HashPrintJobAttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobListener;

/**
 * Stands in for the ESC/POS receipt printer (a device this machine lacks): a print job that, instead
 * of sending the bytes to the printer, writes them to {sdcstub.printer.dir}/job-{n}.bin (system
 * property, default ./printer-out), n counting on from the highest number already in the folder.
 * escpos-coffee feeds the Doc from a piped stream that the print code closes when it is done; the
 * bytes go to job-{n}.bin.part first and are renamed to job-{n}.bin once the stream has ended, so a
 * reader waits for the final name. EscPosToPng renders such a file.
 */
public class FilePrintJob implements DocPrintJob {

    private static final Object LOCK = new Object();

    private final PrintService service;

    public FilePrintJob(PrintService service) {
        this.service = service;
    }

    @Override
    public void print(Doc doc, PrintRequestAttributeSet attributes) throws PrintException {
        Path part = null;
        try {
            part = newPartFile();
            try (InputStream in = doc.getStreamForBytes(); OutputStream out = Files.newOutputStream(part)) {
                in.transferTo(out);
            }
        } catch (IOException e) {
            throw new PrintException(e);
        } finally {
            if (part != null) {
                String name = part.getFileName().toString();
                try {
                    Files.move(part, part.resolveSibling(name.substring(0, name.length() - ".part".length())), StandardCopyOption.ATOMIC_MOVE);
                } catch (IOException e) {
                    System.err.println("printer stand-in: cannot rename " + part + ": " + e);
                }
            }
        }
    }

    /** Claims job-{n}.bin.part with the next free n. */
    private static Path newPartFile() throws IOException {
        Path dir = Paths.get(System.getProperty("sdcstub.printer.dir", "printer-out"));
        Files.createDirectories(dir);
        synchronized (LOCK) {
            while (true) {
                int n = 1;
                try (Stream<Path> files = Files.list(dir)) {
                    n += files.map(p -> p.getFileName().toString())
                            .filter(s -> s.matches("job-\\d+\\.bin(\\.part)?"))
                            .mapToInt(s -> Integer.parseInt(s.replaceAll("\\D", "")))
                            .max().orElse(0);
                }
                try {
                    return Files.createFile(dir.resolve("job-" + n + ".bin.part"));
                } catch (FileAlreadyExistsException e) {
                    // another program took this number meanwhile: count again
                }
            }
        }
    }

    @Override
    public PrintService getPrintService() {
        return service;
    }

    @Override
    public PrintJobAttributeSet getAttributes() {
        return new HashPrintJobAttributeSet();
    }

    @Override
    public void addPrintJobListener(PrintJobListener listener) {
    }

    @Override
    public void removePrintJobListener(PrintJobListener listener) {
    }

    @Override
    public void addPrintJobAttributeListener(PrintJobAttributeListener listener, PrintJobAttributeSet attributes) {
    }

    @Override
    public void removePrintJobAttributeListener(PrintJobAttributeListener listener) {
    }
}
