/*
 * Static Android logging and debugging helpers, gated by the private level debug, which starts at
 * 0. Levels above 1 enable verbose, warning and info logging, poke and stack-based caller names.
 * Levels above 0 enable debug and error logging and debug file writes. The short log overloads
 * fill in VERBOSE and the caller's class name, and every one of them routes through log(int,
 * String, String).
 */
package com.talvetro.notebook.utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
 * <p>標準化輸出</p>
 */
public final class Console {
	
	// 日志等级
	public final static int VERBOSE = 0x33; 
	public final static int DEBUG = 0x34;
	public final static int ERROR = 0x35;
	public final static int WARNING = 0x36;
	public final static int INFO = 0x37;
	
	// 调试级别
	private static int debug = 0;
	
	private final static String staticName = "Console";
	
	/**
	 * 打印日志
	 * 
	 * @param msg 日志的内容
	 */
	public final static void log(String msg) {
		log(VERBOSE, getCallerName(), msg);
	}
	
	/**
	 * 打印日志
	 * 
	 * @param obj 对象
	 */
	public final static void log(Object obj) {
		// A null obj throws NullPointerException here.
		log(obj.toString());
	} 
	
	/**
	 * 打印日志
	 * 
	 * @param tag 日志的标签
	 * @param msg 日志的内容
	 */
	public final static void log(String tag, String msg) {
		log(VERBOSE, tag, msg);
	}

	/**
	 * 打印日志
	 * 
	 * @param mode 日志模式
	 * @param msg 日志内容
	 */
	public final static void log(int mode, String msg) {
		log(mode, getCallerName(), msg);
	}
	
	/**
	 * 打印日志
	 * 
	 * @param mode 日志模式
	 * @param tag 日志的标签
	 * @param msg 日志的内容
	 */
	public final static void log(int mode, String tag, String msg) {
		// A mode outside the five constants matches no case and is ignored.
		switch(mode) {
		case VERBOSE:
			if(debug > 1) {
				Log.v(tag, msg);
			}
			break;
		case DEBUG:
			if(debug > 0) {
				Log.d(tag, msg);
			}
			break;
		case ERROR:
			if(debug > 0) {
				Log.e(tag, msg);
			}
			break;
		case WARNING:
			if(debug > 1) {
				Log.w(tag, msg);
			}
			break;
		case INFO:
			if(debug > 1) {
				Log.i(tag, msg);
			}
			break;
		}
	}

	/**
	 * 打印日志
	 * 
	 * @param context 上下文的环境
	 * @param text 日志的内容
	 */
	public final static void echo(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * 记录函数运行
	 */
	public final static void poke() {
		if (debug > 1) {
			StackTraceElement[] ste = new Throwable().getStackTrace();
			// Frame 0 is poke itself, so frame 1 is the method that called it.
			log(VERBOSE, ste[1].getClassName(), ste[1].getMethodName());
		}
	}
	
	/**
	 * 记录函数运行，并记录指定信息
	 * 
	 * @param msg
	 */
	public final static void poke(String msg) {
		if (debug > 1) {
			StackTraceElement[] ste = new Throwable().getStackTrace();
			log(VERBOSE, ste[1].getClassName() + ":"
					+ ste[1].getMethodName(), msg);
		}
	}
	
	/**
	 * 获取调用者类名如果非调试模式下就直接赋值为staticName这个变量。
	 * @return
	 */
	public static String getCallerName() {
		// With debug at 1 or below this stays "Console" and the stack is not walked.
		String callerName = staticName;

		if (debug > 1) {
			StackTraceElement[] stes = new Throwable().getStackTrace();
			// Frame 0 is this method and frame 1 the log overload, so frame 2 names the real
			// caller only when exactly one Console method sits between it and here.
			callerName = stes[2].getClassName();
		}

		return callerName;
	}
	
	/**
	 * 将数据内容以字符串的形式保存到指定的文件中  
	 * 注意：只有工作在Debug模式下，才会执行保存的动作
	 * @param filepath 文件的路径
	 * @param content 内容
	 * @param enc 编码
	 * @return
	 */
	public static boolean writeStringToFileDebug(String filepath,String content,String enc) {
		if(debug > 0){
			File file = new File(filepath);
			try {
				//内容为null时写入空字符串
				content = content == null ? "" : content;
				
				//文件已存在时标记为退出时删除
				if(file.isFile()){
					file.deleteOnExit();
					file = new File(file.getAbsolutePath());
				}
				
				try (FileOutputStream out = new FileOutputStream(file)) {
					OutputStreamWriter os = null;
					//如果有指定编码，那么在写流的时候会采用该编码写文件流
					if(enc != null && enc.length() != 0){
						os = new OutputStreamWriter(out,enc);
					}else{
						// A null or empty enc falls back to the platform default charset.
						os = new OutputStreamWriter(out);
					}
					os.write(content);
					// Closing the writer also closes out; the second close by try-with-resources
					// has no further effect.
					os.close();
				}
				return true;
			} catch (Exception e) {
				// Any failure, such as an unknown charset name or an unwritable path, ends here
				// and yields false.
				e.printStackTrace();
				return false;
			}
		}
		
		else{
			// Outside debug mode nothing is written, yet true is still reported.
			return true;
		}
    } 
	
	/**
	 * 获取异常堆栈对应的字符串
	 * @param aThrowable
	 * @return
	 */
    public static String getStackTrace(Throwable aThrowable) {
	  final Writer result = new StringWriter();
	  final PrintWriter printWriter = new PrintWriter(result);
	  aThrowable.printStackTrace(printWriter);
	  return result.toString();
	}
    

    public static void copyFile(File oldPath, File newPath) throws Exception {
     
        int bytesum = 0;
        int byteread = 0; 
        // A missing source is skipped without error; an existing newPath is truncated and
        // overwritten.
        if (oldPath.exists()) { // 文件存在时
            InputStream inStream = new FileInputStream(oldPath); // 读入原文件
            FileOutputStream fs = new FileOutputStream(newPath);
            // Copies in chunks of up to 1444 bytes until read returns -1.
            byte[] buffer = new byte[1444];
            while ((byteread = inStream.read(buffer)) != -1) {
                bytesum += byteread; // 字节数 文件大小
                fs.write(buffer, 0, byteread);
            }
            inStream.close();
            fs.close();
        }
    }

}
