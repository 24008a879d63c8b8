/*
 * Decorates an upload FileItem so that reading its content first passes the stream through a file
 * extension plugin, chosen once at construction, which may inspect or replace it. The first
 * getInputStream call runs the plugin, reads the resulting bytes fully into memory and closes the
 * streams; later calls return fresh streams over the same bytes. Every other FileItem method
 * delegates to the wrapped item unchanged, so get, getString and write return the original,
 * unprocessed data.
 */
package kd.bos.web.abi.wrapper;

import com.kingdee.abi.data.domain.source.plugin.DefaultFileExtensionPlugin;
import com.kingdee.abi.data.domain.source.plugin.IFileExtensionPlugin;
import com.kingdee.abi.data.model.runtime.plugin.FileContext;
import com.kingdee.abi.util.CloseUtil;
import com.kingdee.abi.util.CollectionUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import kd.bos.extplugin.PluginProxy;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemHeaders;

/**
 * FileItem包装器,使用插件机制对文件进行检查(如文件类型等)
 */
public class FileItemWrapper implements FileItem {

	private final FileItem fileItem;
	private final IFileExtensionPlugin fileExtensionPlugin;
	private byte[] cachedContent; // 缓存文件内容，避免多次调用getInputStream出错
	/**
	 * Null until the first getInputStream call; getFileContext exposes the context the plugin
	 * received.
	 */
	private FileContext fileContext;

	public FileItemWrapper(FileItem fileItem) {
		this.fileItem = fileItem;
		this.fileExtensionPlugin = getFileExtensionPlugin();
	}

	private IFileExtensionPlugin getFileExtensionPlugin() {
		DefaultFileExtensionPlugin defaultPlugin = new DefaultFileExtensionPlugin();
		// The proxy is built around a default plugin and an extension point name; only the first
		// registered plugin is used.
		PluginProxy<IFileExtensionPlugin> pluginProxy = PluginProxy.create(defaultPlugin, IFileExtensionPlugin.class, "com.kingdee.abi.data.domain.source.plugin.IFileExtensionPlugin.beforeUploadFile");
		List<IFileExtensionPlugin> plugins = pluginProxy.getPlugins();
		// With no registered plugins, a new DefaultFileExtensionPlugin is used, separate from the
		// one given to the proxy.
		return CollectionUtils.isNotEmpty(plugins) ? plugins.get(0) : new DefaultFileExtensionPlugin();
	}

	/**
	 * 调用插件对文件进行检查，然后将处理后的文件内容读入缓存
	 * @return 以cachedContent为内容构建成的输入流
	 */
	@Override
	public InputStream getInputStream() throws IOException {
		// Content is read at most once; if reading throws, cachedContent stays null and the next
		// call runs the plugin again.
		if (this.cachedContent == null) {
			InputStream originInputStream = fileItem.getInputStream();
			try {
				fileContext = new FileContext();
				fileContext.setFilename(fileItem.getName());
				fileContext.setInputStream(originInputStream);
				// If the plugin throws, nothing is cached and the outer finally still closes the
				// original stream.
				fileExtensionPlugin.beforeUploadFile(fileContext);
				InputStream afterProcessStream = fileContext.getInputStream();

				// A plugin that leaves a null stream falls back to the unprocessed original.
				InputStream streamToRead = afterProcessStream != null ? afterProcessStream : originInputStream;
				try {
					// 将文件内容读入缓存
					this.cachedContent = getBytes(streamToRead);
				} finally {
					// 关闭新输入流
					if (afterProcessStream != null && afterProcessStream != originInputStream) {
						// Only a replacement stream is closed here; the original is closed once in
						// the outer finally, so it is never closed twice.
						CloseUtil.close(afterProcessStream);
					}
				}
			} finally {
				// 无论如何，关闭原始输入流
				CloseUtil.close(originInputStream);
			}
		}

		// Each call gets an independent stream over the same cached array, so several readers do
		// not interfere.
		return new ByteArrayInputStream(this.cachedContent);
	}

	public FileContext getFileContext() {
		return fileContext;
	}

	private byte[] getBytes(final InputStream origin) throws IOException {
		ByteArrayOutputStream target = new ByteArrayOutputStream();
		// Copies in 8 KB chunks until end of stream, so the whole file is held in memory.
		byte[] buffer = new byte[8192];
		int len;
		while ((len = origin.read(buffer)) != -1) {
			target.write(buffer, 0, len);
		}

		return target.toByteArray();
	}

	@Override
	public String getContentType() {
		return fileItem.getContentType();
	}

	@Override
	public String getName() {
		return fileItem.getName();
	}

	@Override
	public boolean isInMemory() {
		return fileItem.isInMemory();
	}

	@Override
	public long getSize() {
		// Size of the original upload, which can differ from the cached length when the plugin
		// replaced the stream.
		return fileItem.getSize();
	}

	@Override
	public byte[] get() {
		// Returns the wrapped item's raw bytes, not the plugin-processed cachedContent.
		return fileItem.get();
	}

	@Override
	public String getString(String charset) throws UnsupportedEncodingException {
		return fileItem.getString(charset);
	}

	@Override
	public String getString() {
		return fileItem.getString();
	}

	@Override
	public void write(File file) throws Exception {
		// Writes the original content, bypassing the plugin.
		fileItem.write(file);
	}

	@Override
	public void delete() {
		fileItem.delete();
	}

	@Override
	public String getFieldName() {
		return fileItem.getFieldName();
	}

	@Override
	public void setFieldName(String fieldName) {
		fileItem.setFieldName(fieldName);
	}

	@Override
	public boolean isFormField() {
		return fileItem.isFormField();
	}

	@Override
	public void setFormField(boolean formField) {
		fileItem.setFormField(formField);
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return fileItem.getOutputStream();
	}

	@Override
	public FileItemHeaders getHeaders() {
		return fileItem.getHeaders();
	}

	@Override
	public void setHeaders(FileItemHeaders fileItemHeaders) {
		fileItem.setHeaders(fileItemHeaders);
	}
}
