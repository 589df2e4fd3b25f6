// Stand-in for the host platform: prints each bill of a job as a one-page PDF listing its field values, stored in the file service.
package kd.bos.print.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Each bill becomes a one-page PDF that lists its stored field values as plain text, whatever
 * template is named; the platform's print service lays the bill out by the template instead. The
 * export type here only sets the file name's extension and the recorded file type, while the
 * content is always PDF.
 */
public class BosPrintServiceHelper {

    /** One file per stored bill of each task; bills not in the store are skipped. */
    public static PrtAttach execPrint(PrintWork work) {
        PrtAttach result = new PrtAttach();
        String type = work.getExpType() == null ? "pdf" : work.getExpType();
        for (PrintTask task : work.getTaskList()) {
            for (Object pk : task.getPkIds()) {
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(pk, task.getFormId());
                if (bill == null) {
                    continue;
                }
                List<String> lines = new ArrayList<>();
                lines.add(task.getFormId() + " / template " + task.getTplId() + " / id " + pk);
                describe(bill, "", lines);
                String fileName = task.getFormId() + "_" + pk + "." + type;
                byte[] content = toPdf(lines);
                String path = FileServiceFactory.getAttachmentFileService().upload(
                        new FileItem(fileName, "print/" + UUID.randomUUID() + "/" + fileName, new ByteArrayInputStream(content)));
                result.getAttachDetail().add(new PrtAttach.AttachDetail(fileName, type, path));
            }
        }
        return result;
    }

    public static InputStream getFileInputStream(String filePath) throws IOException {
        return FileServiceFactory.getAttachmentFileService().getInputStream(filePath);
    }

    private static void describe(DynamicObject obj, String indent, List<String> lines) {
        for (IDataEntityProperty prop : obj.getDynamicObjectType().getProperties()) {
            Object value = obj.get(prop.getName());
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                lines.add(indent + prop.getName() + ": " + rows.size() + " row(s)");
                for (DynamicObject row : rows) {
                    lines.add(indent + "  -");
                    describe(row, indent + "    ", lines);
                }
            } else if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                Object name = ref.getDynamicObjectType().getProperties().containsKey("name") ? ref.get("name") : null;
                lines.add(indent + prop.getName() + " = " + ref.getPkValue() + (name == null ? "" : " " + name));
            } else if (value != null) {
                lines.add(indent + prop.getName() + " = " + value);
            }
        }
    }

    /** A minimal one-page PDF (Helvetica); characters outside ASCII are written as \\uXXXX. */
    private static byte[] toPdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 9 Tf 40 800 Td 11 TL\n");
        for (String line : lines) {
            text.append('(').append(escape(line)).append(") Tj T*\n");
        }
        text.append("ET");
        String stream = text.toString();
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
            "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream"
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        byte[] bytes = pdf.toString().getBytes(StandardCharsets.US_ASCII);
        out.write(bytes, 0, bytes.length);
        return out.toByteArray();
    }

    private static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '(' || c == ')' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 32 || c > 126) {
                sb.append(String.format("\\\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
