/*
 * Downloads a URL to a local file on the calling thread and reports to an LDownloadListener.
 * onPreExecute runs first, and onExecute runs after each chunk with the percentage done.
 * onPostExecute gets true only when the bytes counted equal the response's Content-Length.
 */
package com.brivilio.zidian;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DataRequest {
	private Context mContext;
	public DataRequest(Context context){
		mContext = context;
	}
	
	public void download(String url,String filePath,LDownloadListener listener){
		listener.onPreExecute(mContext);
		HttpClient client = new DefaultHttpClient();
		OutputStream output = null;
	    try {			
			HttpGet get = new HttpGet(url);

			HttpResponse response = client.execute(get);	
			// A non-200 status is thrown so the catch block reports failure.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new IOException(response.getStatusLine().toString());
			}
			long fileLength = response.getEntity().getContentLength();
			
			// folder存在吗？			
			String folder = filePath.substring(0, filePath.lastIndexOf(File.separator));
			// The parent folder is the text before the last separator, e.g. "/x/y/z.bin" gives
			// "/x/y", and it is created if missing. A path with no separator makes substring
			// throw, which ends in onPostExecute(false).
			File fFolder = new File(folder);
			if (!fFolder.exists()) { 
			// 创建文件夹
			fFolder.mkdirs(); 
			}
			output =new FileOutputStream(filePath);// 输出到文件
			
			byte data[] = new byte[4096]; 
			long total = 0;
			int count;
			InputStream input = response.getEntity().getContent();
			// Reading stops at end of stream or once fileLength bytes are counted, and a chunk
			// that runs past fileLength is trimmed. With fileLength 10000 the chunks count 4096,
			// 8192, then 1808 more, reporting 40, 81 and 100.
			while ((count = input.read(data)) != -1
					&& total < fileLength) {				
				if((count + total) > fileLength)
				{
					count = (int) (fileLength - total); 
				}
				total+=count;	
				//下载信息
				listener.onExecute(fileLength, (int) ((total * 100) / fileLength));
				output.write(data, 0, count);// 写生成的文件
			}
			output.flush();
			output.close();
			input.close();
			client.getConnectionManager().shutdown();
			listener.onPostExecute(total == fileLength);	
		} catch (Exception e) {
			if (output != null) {
				try { output.close(); } catch (IOException ignored) { }
			}
			client.getConnectionManager().shutdown();
			listener.onPostExecute(false);	
		}	
	}

}
