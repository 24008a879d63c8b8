/*
 * Validates an uploaded multipart FileItem before it is accepted, by checking its declared content
 * type, its file-name suffix, its leading bytes and its size, in that order. checkUploadFile
 * drives the chain: the suffix taken from the name selects a signature from FILE_FORMAT for
 * checkFileHeader and a category from resolveGeneralCategory for checkFileSize. Every rejection
 * raises FileUploadFailException with a localized message. All lookup tables are unmodifiable
 * static state built once at class load, and size limits can be overridden through system
 * properties.
 */
package kd.bos.web.abi.wrapper;

import com.kingdee.abi.common.i18n.Messages;
import com.kingdee.abi.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.mservice.abishared.common.context.IntegratedUserContext;
import kd.bos.web.abi.exception.FileUploadFailException;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;

public final class FileUploadValidator {
   /**
    * The declared MIME type must match one of these strings exactly; the comparison is
    * case-sensitive and ignores any parameters.
    */
   private static final Set<String> ALLOW_FILE_CONTENT_TYPES = createAllowedFileContentType();
   private static final String BASE_ZIP_HEAD = "504B0304";
   /**
    * Keys are the accepted lowercase suffixes and values are the uppercase hex prefixes expected
    * in the first bytes; an entry with no signature makes checkFileHeader accept any header.
    */
   private static final Map<String, String> FILE_FORMAT = initFileFormat();
   private static final Set<String> IMG_SUFFIXES;
   private static final Set<String> FLAT_FILE_SUFFIXES;
   private static final Set<String> DB_FILE_SUFFIXES;
   private static final Set<String> IMPORT_SUFFIXES;
   private static final Set<String> FONT_SUFFIXES;
   private static final Set<String> CODE_SUFFIXES;
   private static final String SIZE_LIMIT_PREFIX = "abi.uploadfile.maxsize.";
   /**
    * Fallback limits in megabytes, keyed by the category names that resolveGeneralCategory
    * returns.
    */
   private static final Map<String, Integer> DEFAULT_SIZE_LIMIT_MB;

   private FileUploadValidator() {
   }

   private static Set<String> createAllowedFileContentType() {
      Set<String> types = new HashSet<>(32);
      types.add("image/jpeg");
      types.add("image/png");
      types.add("image/bmp");
      types.add("image/gif");
      types.add("text/csv");
      types.add("text/plain");
      types.add("application/vnd.ms-excel");
      types.add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
      types.add("application/wps-office.xls");
      types.add("application/wps-office.xlsx");
      types.add("application/xml");
      types.add("text/xml");
      types.add("application/msaccess");
      types.add("application/vnd.ms-access");
      types.add("application/vnd.sqlite3");
      types.add("application/x-sqlite3");
      types.add("application/octet-stream");
      types.add("application/zip");
      types.add("application/font-woff");
      types.add("application/font-woff2");
      types.add("application/x-font-ttf");
      types.add("application/x-font-otf");
      types.add("application/x-font-ttc");
      types.add("font/collection");
      types.add("font/otf");
      types.add("font/ttf");
      types.add("font/woff");
      types.add("font/woff2");
      types.add("text/javascript");
      types.add("text/ecmascript");
      types.add("text/x-javascript");
      types.add("application/javascript");
      types.add("application/ecmascript");
      types.add("application/x-javascript");
      return Collections.unmodifiableSet(types);
   }

   private static Map<String, String> initFileFormat() {
      Map<String, String> formats = new HashMap<>(64);
      formats.put("png", "89504E47");
      formats.put("jpg", "FFD8FF");
      formats.put("jpeg", "FFD8FF");
      formats.put("bmp", "424D");
      formats.put("gif", "47494638");
      formats.put("csv", "");
      formats.put("txt", "");
      formats.put("xls", "D0CF11");
      formats.put("xlsx", "504B0304");
      formats.put("xml", "");
      formats.put("accdb", "");
      formats.put("mdb", "");
      formats.put("db", "");
      formats.put("qing-pkg", "504B0304");
      formats.put("qing-theme-pkg", "504B0304");
      formats.put("qing-macro", "504B0304");
      formats.put("qing-map", "504B0304");
      formats.put("qing-pic", "504B0304");
      formats.put("qing-font", "504B0304");
      formats.put("qing-js", "504B0304");
      formats.put("qing-label", "504B0304");
      formats.put("qing-space", "504B0304");
      formats.put("ttf", "00100000");
      formats.put("ttc", "74746366");
      formats.put("otf", "4F54544F");
      formats.put("woff", "774F4646");
      formats.put("woff2", "774F4632");
      formats.put("js", "");
      return Collections.unmodifiableMap(formats);
   }

   /**
    * The checks short-circuit: a bad content type is rejected before the name is read, and the
    * stream is opened only after the suffix is known.
    */
   public static void checkUploadFile(FileItem fileItem) throws FileUploadException, IOException, FileUploadFailException {
      String fileContentType = fileItem.getContentType();
      // A null content type is not in the set, so it is rejected here.
      if (!ALLOW_FILE_CONTENT_TYPES.contains(fileContentType)) {
         LogUtil.warn("checkUploadFile notSupportFileType contentType:" + fileContentType);
         throw new FileUploadFailException(Messages.getMLS(new IntegratedUserContext(), "notSupportFileType", "暂不支持此类型的文件。", Messages.ProjectName.ABI_WEBACTIONS));
      } else {
         String fileName = fileItem.getName();
         // A name with no dot, or a null name, falls to the final else and is rejected.
         if (fileName != null && fileName.lastIndexOf('.') >= 0) {
            // Only the text after the last dot is used, lowercased, so "Report.Data.XLSX" yields
            // "xlsx" and "a.tar.gz" yields "gz", which is rejected.
            String suffix = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
            if (!FILE_FORMAT.containsKey(suffix)) {
               throw new FileUploadFailException(Messages.getMLS(new IntegratedUserContext(), "notSupportFileType", "暂不支持此类型的文件。", Messages.ProjectName.ABI_WEBACTIONS));
            } else {
               // Throws on a mismatch, so the size check runs only for files whose header passed.
               checkFileHeader(fileItem, suffix);
               String generalCategory = resolveGeneralCategory(suffix);
               if (!checkFileSize(suffix, fileItem.getSize(), generalCategory)) {
                  throw new FileUploadFailException(Messages.getMLS(new IntegratedUserContext(), "exceedMaxFileSize", "上传文件超出大小限制，请检查文件大小配置项。", Messages.ProjectName.ABI_WEBACTIONS));
               }
            }
         } else {
            throw new FileUploadFailException(Messages.getMLS(new IntegratedUserContext(), "notSupportFileType", "暂不支持此类型的文件。", Messages.ProjectName.ABI_WEBACTIONS));
         }
      }
   }

   /**
    * Reads up to eight leading bytes and compares their hex form with the signature for the
    * suffix; the finally block closes the stream and, if an error is already propagating, attaches
    * a failure to close as a suppressed exception instead of replacing it.
    */
   private static void checkFileHeader(FileItem fileItem, String suffix) throws IOException, FileUploadFailException {
      InputStream inputStream = fileItem.getInputStream();
      Throwable primaryError = null;

      try {
         byte[] headBytes = new byte[8];
         int bytesRead = inputStream.read(headBytes, 0, headBytes.length);
         // An empty upload yields -1 from read and is rejected as an incorrect file.
         if (bytesRead <= 0) {
            throw new FileUploadFailException(Messages.getMLS(new IntegratedUserContext(), "incorrectFile", "上传文件的格式与文件扩展名指定的格式不一致，请检查文件。", Messages.ProjectName.ABI_WEBACTIONS));
         }

         // The whole eight-byte buffer is converted, so bytes not filled by a short read stay zero
         // and appear as "00".
         String hexString = bytesToHexString(headBytes);
         boolean accepted;
         if (hexString == null) {
            throw new FileUploadFailException(Messages.getMLS(new IntegratedUserContext(), "incorrectFile", "上传文件的格式与文件扩展名指定的格式不一致，请检查文件。", Messages.ProjectName.ABI_WEBACTIONS));
         }

         // Signatures in FILE_FORMAT are uppercase, while bytesToHexString emits lowercase, so the
         // case must be raised before matching.
         String fileStart = hexString.toUpperCase();
         Iterator<String> iterator;
         if (IMG_SUFFIXES.contains(suffix)) {
            // any known image signature is accepted for an image suffix
            accepted = false;
            iterator = IMG_SUFFIXES.iterator();

            while(iterator.hasNext()) {
               String imgType = iterator.next();
               if (fileStart.contains(FILE_FORMAT.get(imgType))) {
                  accepted = true;
                  break;
               }
            }
         } else {
            // Every suffix reaching this line exists in FILE_FORMAT because checkUploadFile
            // checked containsKey first, so the lookup is not null.
            String fileHeader = FILE_FORMAT.get(suffix);
            accepted = fileHeader.isEmpty() || fileStart.contains(fileHeader);
         }

         if (!accepted) {
            throw new FileUploadFailException(Messages.getMLS(new IntegratedUserContext(), "incorrectFile", "上传文件的格式与文件扩展名指定的格式不一致，请检查文件。", Messages.ProjectName.ABI_WEBACTIONS));
         }
      } catch (Throwable error) {
         // Recorded so the finally block can tell whether an error is already on its way out.
         primaryError = error;
         throw error;
      } finally {
         if (inputStream != null) {
            if (primaryError != null) {
               try {
                  inputStream.close();
               } catch (Throwable closeError) {
                  primaryError.addSuppressed(closeError);
               }
            } else {
               inputStream.close();
            }
         }

      }

   }

   /**
    * Package-private; checks the sets in a fixed order and returns the first match, which matters
    * only if a suffix were ever added to two sets.
    */
   static String resolveGeneralCategory(String suffix) {
      if (IMG_SUFFIXES.contains(suffix)) {
         return "img";
      } else if (FLAT_FILE_SUFFIXES.contains(suffix)) {
         return "flatfile";
      } else if (DB_FILE_SUFFIXES.contains(suffix)) {
         return "dbfile";
      } else if (IMPORT_SUFFIXES.contains(suffix)) {
         return "import";
      } else if (FONT_SUFFIXES.contains(suffix)) {
         return "fontfile";
      } else {
         // An unknown suffix gives the empty string, which has no default limit, so checkFileSize
         // allows it unless a property names it.
         return CODE_SUFFIXES.contains(suffix) ? "codefile" : "";
      }
   }

   /**
    * Precedence is a per-suffix property, then a per-category property, then the built-in default;
    * the first one found decides.
    */
   private static boolean checkFileSize(String suffix, float sizeByte, String generalCategory) {
      // For example, 31457280 bytes divide to 30.0 MB, which fails the 20 MB image default but
      // passes a 100 MB flat-file limit.
      float sizeMB = sizeByte / 1048576.0F;
      // A property such as abi.uploadfile.maxsize.png=5 caps PNG files at 5 MB; a non-integer
      // value makes parseInt throw NumberFormatException.
      String fileSizeLimit = System.getProperty(SIZE_LIMIT_PREFIX + suffix);
      String fileSizeLimitByCategory;
      Integer defaultLimit;
      if (fileSizeLimit != null) {
         return sizeMB <= Integer.parseInt(fileSizeLimit);
      } else {
         // Consulted only when no suffix-specific property exists, e.g. abi.uploadfile.maxsize.img
         // applies to all five image suffixes.
         fileSizeLimitByCategory = System.getProperty(SIZE_LIMIT_PREFIX + generalCategory);
         if (fileSizeLimitByCategory != null) {
            return sizeMB <= Integer.parseInt(fileSizeLimitByCategory);
         } else {
            // Limits are whole megabytes; a file exactly at the limit passes because the
            // comparison is inclusive.
            defaultLimit = DEFAULT_SIZE_LIMIT_MB.get(generalCategory);
            if (defaultLimit != null) {
               return sizeMB <= defaultLimit;
            } else {
               // No property and no default means no size restriction.
               return true;
            }
         }
      }
   }

   /**
    * Returns null for a null or empty array, which checkFileHeader treats as an incorrect file.
    */
   private static String bytesToHexString(byte[] src) {
      StringBuilder stringBuilder = new StringBuilder();
      if (src != null && src.length > 0) {
         for(int i = 0; i < src.length; ++i) {
            // Masking with 255 turns a negative byte into 0 to 255, so 0xFF becomes "ff" rather
            // than a sign-extended "ffffffff".
            int v = src[i] & 255;
            String hv = Integer.toHexString(v);
            // Pads single-digit values, so 0x0A becomes "0a" and every byte contributes exactly
            // two characters.
            if (hv.length() < 2) {
               stringBuilder.append(0);
            }

            stringBuilder.append(hv);
         }

         return stringBuilder.toString();
      } else {
         return null;
      }
   }

   static {
      // These sets decide both which signatures the image branch of checkFileHeader tries and
      // which category resolveGeneralCategory returns, so a new suffix must also be added to
      // FILE_FORMAT to pass checkUploadFile.
      IMG_SUFFIXES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("jpg", "jpeg", "png", "bmp", "gif")));
      FLAT_FILE_SUFFIXES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("csv", "txt", "xls", "xlsx", "xml")));
      DB_FILE_SUFFIXES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("accdb", "mdb", "db")));
      IMPORT_SUFFIXES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("qing-pkg", "qing-pic", "qing-theme-pkg", "qing-macro", "qing-map", "qing-font", "qing-label", "qing-space", "qing-js")));
      FONT_SUFFIXES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("ttf", "otf", "ttc", "woff", "woff2")));
      CODE_SUFFIXES = Collections.unmodifiableSet(new HashSet<>(Collections.singletonList("js")));
      Map<String, Integer> defaultLimits = new HashMap<>();
      defaultLimits.put("img", 20);
      defaultLimits.put("flatfile", 100);
      defaultLimits.put("dbfile", 100);
      defaultLimits.put("import", 100);
      defaultLimits.put("fontfile", 100);
      defaultLimits.put("codefile", 10);
      DEFAULT_SIZE_LIMIT_MB = Collections.unmodifiableMap(defaultLimits);
   }
}
