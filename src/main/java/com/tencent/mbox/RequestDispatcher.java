/*
 * Runs queued HTTP requests for the client on a worker thread and reports each outcome to the
 * request's callback. enqueue adds a request to a bounded Vector under the lock array and wakes
 * waiters. start creates a QueueWorker, and cancelAll and stop both clear the queue; cancelAll
 * also sets the worker's aborted flag. performRequest connects either directly or through the
 * gateway, adds client headers, follows redirects, retries once in the other connection mode, caps
 * the body size and maps each failure to a user-facing error text. The static viaGateway mode is
 * shared by all dispatchers and is updated after any successful request.
 */
package com.tencent.mbox;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public final class RequestDispatcher{

    /** true: 通过 WAP 网关代理 (10.0.0.172) 连接, 请求成功后记住所用的连接方式 */
	public static boolean viaGateway = false; 
	/** WAP 网关地址, 设置 mbox.server 时指向该服务器 */
	public static String gateway = "http://10.0.0.172:80";
	/** 工作线程是否在运行 */
    private volatile boolean running;
    /** 多线程锁 */
    private int lock[];
    /** 客户信息 */
    private MBoxCore clientInfo;
    /**
     * Pending requests, guarded by lock; enqueue keeps it at no more than capacity elements.
     */
    private Vector queue;
    private final int capacity = 20;
    /**
     * Current worker thread; start replaces it after a stop, and cancelAll sets its aborted flag.
     */
    private QueueWorker worker;
    
    /** 
     * Sends the request and reports the result to the request's callback.
     * If the response code can't be read on the first attempt, the connection mode is switched and the request is sent once more.
     *  */
    static void performRequest(final RequestDispatcher dispatcher, HttpRequest request, final QueueWorker queueWorker, boolean performPush) {
    	// Result handed to the callback; only its body or its error text is filled in here.
    	HttpRequest response = new HttpRequest(null,null,null);
    	
        DataInputStream inputStream = null;
        HttpConnection httpConnection = null;
        OutputStream requestStream = null;
        ByteArrayOutputStream bodyStream = null;
        
        Callback callback = request.getListener();
        // Local copy of the mode, so a retry can flip it without touching the shared flag until a
        // request succeeds.
        boolean useGateway = viaGateway;
        // 最大允许跳转次数
        final int maxRedirectCount = 16;
		int redirectCount = 0;			// 当前跳转的次数
		boolean retried = false;		// 已重试或已跳转过
		boolean errorOccured = false;
        // Each pass is one connection attempt: continue starts another pass, and the break after
        // finally ends the loop in every other case.
        do {
            errorOccured = false;
            try {
				String tempUrl = request.getUrl();
				if (useGateway) {
					// 通过 WAP 网关代理连接, 原主机名放在 X-Online-Host 中
					int rootStartPos = "http://".length();
					int rootEndPos	= tempUrl.indexOf('/', rootStartPos);
	
					int rootLength = (rootEndPos < 0 ? 
							tempUrl.length() - rootStartPos : 
							rootEndPos - rootStartPos);
					String root = rootEndPos < 0 ? "" : tempUrl.substring(rootEndPos);
            		String domain = tempUrl.substring(rootStartPos, rootStartPos + rootLength);
            		httpConnection = (HttpConnection)Connector.open(gateway + root);
            		httpConnection.setRequestProperty("X-Online-Host", domain);
            	} else {
            		httpConnection = (HttpConnection)Connector.open(tempUrl);
            	}
            	httpConnection.setRequestMethod(request.getMethod());

				// q-ua
				httpConnection.setRequestProperty("Q-UA", dispatcher.clientInfo.getUserAgent());
				httpConnection.setRequestProperty("screen", dispatcher.clientInfo.getSizeKey());
				httpConnection.setRequestProperty("bigchar", dispatcher.clientInfo.getLargeFontSize());
				httpConnection.setRequestProperty("midchar", dispatcher.clientInfo.getMediumFontSize());
				httpConnection.setRequestProperty("smlchar", dispatcher.clientInfo.getSmallFontSize());
				
				// POST 请求:
				if (request.getMethod().equals("POST")) {
					byte[] additionalBody = request.getBody();
					// The length comes from the body array, so a POST request needs a non-null
					// body.
					httpConnection.setRequestProperty("Content-Length", String.valueOf(additionalBody.length));
					requestStream = httpConnection.openOutputStream();
					requestStream.write(additionalBody);
				}

				// ::读取数据: 
				int httpStatusCode;
				try {
	                // 在 wtk 模拟器中延时
					if (dispatcher.clientInfo.getUserAgent().indexOf("wtk") > 0) {	
						Thread.sleep(3000);
					}
					httpStatusCode = httpConnection.getResponseCode();
				} catch (Throwable throwable) {
					if (retried) {
						// After one retry or one redirect, the failure is rethrown and mapped to
						// an error text by the outer catch clause that matches its type.
						throw throwable;
					}
					// 第一次读取失败: 切换连接方式后重试一次
					useGateway = !useGateway;
					try {
						if (requestStream != null) {
							requestStream.close();
						}
						httpConnection.close();
						Thread.sleep(80);
					} catch (Throwable ignored) {
					}
					// Nulled so the finally block skips them on the way to the next pass.
					requestStream = null;
					httpConnection = null;
					retried = true;
					continue;
				}
				// worker.aborted set by cancelAll is a cancel flag, so a true value stops this
				// request without any callback.
				if (queueWorker.aborted) {
					// 请求已取消, 关闭连接后直接返回, 不回调
	            	return;	
				}
				// Once redirectCount reaches 16, any further 301 or 302 falls through to the last
				// else branch and is reported as an error.
				if ((httpStatusCode == HttpConnection.HTTP_MOVED_TEMP || httpStatusCode == HttpConnection.HTTP_MOVED_PERM) && redirectCount < maxRedirectCount) {
					// 30X 自动跳转
					String newUrl = httpConnection.getHeaderField("Location");
					if (newUrl == null) {
						// 取不到跳转地址
						throw new IOException("Redirect failed!");
					}
					try {
						if (requestStream != null) {
							requestStream.close();
						}
						httpConnection.close();
						Thread.sleep(80);
					} catch (Throwable ignored) {
					}
					requestStream = null;
					httpConnection = null;
					// 设置新请求
					request.setUrl(newUrl);
					// Every redirect is reissued as GET, so a POST body is not sent again.
					request.setMethod("GET");
					// 计数
					++redirectCount;
					// Also turns off the connection-mode retry for the attempts that follow.
					retried = true;
					continue;
				} else if (httpStatusCode == HttpConnection.HTTP_OK || httpStatusCode == HttpConnection.HTTP_PARTIAL) {
					// 正常返回, 读取数据
					inputStream = httpConnection.openDataInputStream();
					bodyStream = new ByteArrayOutputStream();
					byte chunk[] = new byte[1024];
                    boolean dataOver = false;
                    int responseLen;
        			
        			// 控制加载流量
					// 最大允许装载的数据大小(BYTE)
					final long loadedDataLimitSize = 400L * 1024L;	// 400KB

                    // Limit example: the limit is 400 * 1024 = 409600 bytes. When the running
                    // total on the request reaches it and the request is not cancelled, reading
                    // stops and dataOver is set.
                    while ((responseLen = inputStream.read(chunk)) > 0) {
						// 增加装载的数据大小
						request.loadedDataSize += responseLen;
						if (request.isCancelled() ||
							request.loadedDataSize < loadedDataLimitSize) {
							// The dispatcher being stopped or the request being cancelled mid-read
							// throws here. The IOException handler then reports no error, because
							// worker.aborted is true.
							if(!dispatcher.running || queueWorker.aborted)
		                        throw new IOException("HttpCommunicator closed or msg caceled!");
		                    bodyStream.write(chunk, 0, responseLen);
						} else {
							dataOver = true;
							break;
						}
                    }
                    bodyStream.flush();
                    byte[] data = bodyStream.toByteArray();
                    // The oversize path sets no error text here, and the response has no body.
                    if (dataOver) {
	    				// 数据过大, 按错误处理
	    				errorOccured = true;
	            	} else {
            			response.setBody(data);
	            	}
				} else {
					// Reached for any other status, including a 30X after the redirect cap.
					errorOccured = true;
					new StringBuffer(String.valueOf(httpStatusCode)).append(" ").append(httpConnection.getResponseMessage()).toString();
					// The user-facing error text travels to onError as its error text.
					response.setErrorText("网络连接遇到未知错误, 请稍后再试!");
				}
			}
			catch(IllegalArgumentException illegalargumentexception)
			{
				new StringBuffer("IllegalArgumentException: ").append(illegalargumentexception.getMessage()).toString();
				response.setErrorText("网络连接遇到非法错误, 请检查您的网络设置再试!");
				errorOccured = true;
			}
			catch(ConnectionNotFoundException connectionnotfoundexception)
			{
				new StringBuffer("ConnectionNotFoundException: ").append(connectionnotfoundexception.getMessage()).toString();
				response.setErrorText("无法找到指定网络连接, 请稍后再试!");									
				errorOccured = true;
			}
			catch(IOException ioexception)
			{
				// After a cancel, errorOccured stays false, so control goes to the success branch.
				// That branch skips onComplete because aborted is true, but it still stores the
				// connection mode.
				if (!queueWorker.aborted) {
					errorOccured = true;
					new StringBuffer("IOException: ").append(ioexception.getMessage()).toString();
					response.setErrorText("连接超时,请重试.");
				}
			}
			catch(SecurityException securityexception)
			{	
				new StringBuffer("SecurityException: ").append(securityexception.getMessage()).toString();
				response.setErrorText("连接错误,请重试.");									
				errorOccured = true;
			}
			catch(Throwable throwable)
			{
				new StringBuffer("Throwable: ").append(throwable.getMessage()).toString();
				response.setErrorText("网关连接遇到未知错误, 请确认后再试!");
				errorOccured = true;
			}
			finally
			{
				// Runs for every pass, including those that return or continue; handles that were
				// already nulled are skipped.
				if(bodyStream != null)
                {
                    try
                    {
                        bodyStream.close();
                    }
                    catch(IOException _ex) { }
	                bodyStream = null;
                }
				
                if(inputStream != null)
                {
                    try
                    {
                        inputStream.close();
                    }
                    catch(IOException _ex) { }
	                inputStream = null;
                }
                if(requestStream != null)
                {
                    try
                    {
                        requestStream.close();
                    }
                    catch(IOException _ex) { }
                    requestStream = null;
                }
                if(httpConnection != null)
                {
                    try
                    {
                        httpConnection.close();
                    }
                    catch(IOException _ex) { }
                	httpConnection = null;
			    }
			}
			break;
        } while(true);
			
		// 出错时通过 onError 回调返回提示信息
		if(errorOccured)
		{
			// Callback failures are printed and swallowed so that they do not reach the calling
			// thread.
			try
			{
				callback.onError(response);
			}
			catch(Throwable throwable1)
			{
				throwable1.printStackTrace();
			}
		} else {
	        // 记住可用的连接方式
	        if(viaGateway != useGateway) { 
	        	viaGateway = useGateway; 
	        }
			try
			{
				if(!queueWorker.aborted)
					callback.onComplete(response);
			}
			catch(Throwable throwable2)
			{
				throwable2.printStackTrace();
			}
		}
	}
    
    /**
     * vectorSize is unused. The queue starts with room for capacity requests.
     */
    public RequestDispatcher(MBoxCore clientInfo, int vectorSize) {
        running = false;
        // The zero-length array serves only as the monitor for the queue and for wait and notify.
        lock = new int[0];
        queue = new Vector(capacity);
        this.clientInfo = clientInfo;
	}

    /**
     * These static accessors let other classes in the package reach the private running flag, lock
     * and queue.
     */
    static boolean isRunning(RequestDispatcher dispatcher) {
        return dispatcher.running;
    }

    static int[] getLock(RequestDispatcher dispatcher) {
        return dispatcher.lock;
    }

    static Vector getQueue(RequestDispatcher dispatcher) {
        return dispatcher.queue;
    }
    
    /** 将 request 加入请求队列, 队列已满时忽略 */
    public final void enqueue(HttpRequest request){
    	synchronized(lock)
    	{
	        // When 20 requests are already waiting, the new one is dropped and the caller is not
	        // told.
	        if(queue.size() < capacity)
	        {
	            queue.addElement(request);
	            // 唤醒工作线程
	            lock.notifyAll();
	        }
    	}
    }
    
    public final void start(){
        // A second start while the worker is running does nothing.
        if(!running)
        {
            running = true;
            // A fresh worker is created on each start after stop.
            worker = new QueueWorker(this);
            worker.setPriority(Thread.NORM_PRIORITY);
            worker.start();
        }
    }

    /** 清空队列并取消当前请求 */
    public final void cancelAll(){
        synchronized(lock)
        {
	        queue.removeAllElements();
            lock.notifyAll();
        }
        // worker is null before the first start, so this check skips the flag in that case.
        if (worker != null) {
            worker.aborted = true;
        }
    }
    
    /** stop the working thread */
    public final void stop() {
        // Cleared before the notify so that woken threads, and the read loop in performRequest,
        // see that the dispatcher has stopped.
        running = false;
        synchronized(lock)
        {
	        queue.removeAllElements();
            lock.notifyAll();
        }
    }

}
