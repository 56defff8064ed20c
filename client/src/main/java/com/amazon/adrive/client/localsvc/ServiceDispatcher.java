/*
 * Handles GET and POST the same way. Request parameters are collected into a map, WorkerFactory
 * picks a worker from the request URI, and the chosen worker's result becomes the response body.
 * Query, postman and default workers run inline and their output is returned. Every other worker
 * runs on a new thread, so the client gets "{}", or a callback invocation for file-transfer and
 * control workers. The body is written as UTF-8, with a trailing CRLF on Windows.
 */
package com.amazon.adrive.client.localsvc;

import com.amazon.adrive.client.common.AmznCDConstants;
import com.amazon.adrive.client.gui.platforms.OS;
import com.amazon.adrive.client.worker.ControlWorker;
import com.amazon.adrive.client.worker.DefaultWorker;
import com.amazon.adrive.client.worker.FileTransferWorker;
import com.amazon.adrive.client.worker.PostmanWorker;
import com.amazon.adrive.client.worker.QueryWorker;
import com.amazon.adrive.client.worker.ServletWorker;
import com.amazon.adrive.client.worker.WorkerFactory;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Real http dispatcher, it will dispatch the request according to different URI */
public class ServiceDispatcher extends AWingHttpServlet{
    private static final Logger logger = LoggerFactory.getLogger(ServiceDispatcher.class);

	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
		// The content type is set before processRequest writes to the output stream, while headers
		// can still change.
		resp.setContentType(AmznCDConstants.TEXT_HTML_CHARSET_UTF_8);
		logger.debug("doGet: {}", req);
		processRequest(req, resp);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
		resp.setContentType(AmznCDConstants.TEXT_HTML_CHARSET_UTF_8);
		logger.debug("doPost: {}", req);
		processRequest(req, resp);
	}

	private void processRequest(HttpServletRequest request, HttpServletResponse response) {
		
		// Body used when the worker runs asynchronously and no callback applies.
		String rets = "{}";
		String path = request.getRequestURI();
		logger.debug("request path {}", path);
		
		// Keeps only one value per name, because getParameter returns the first of several values.
		// The map is final so the worker thread can capture it.
		final Map<String, String> paras = new HashMap<String, String>();
		for (Enumeration<String> pNames = request.getParameterNames(); 
				pNames.hasMoreElements();){
			String pName = pNames.nextElement();
			paras.put(pName, request.getParameter(pName));
		}
		
		logger.debug("Http Request Parameters: {}", paras);
		final ServletWorker worker = WorkerFactory.createWorker(path);

		// Only these three worker kinds produce a body the response waits for.
		if( (worker instanceof QueryWorker)
				|| (worker instanceof PostmanWorker) 
				|| (worker instanceof DefaultWorker)){
			rets = worker.process(paras);
		}else{
			// The worker runs detached: the response is sent without waiting for it, and its
			// return value is discarded.
			new Thread(){
				public void run(){
					worker.process(paras);
				}
			}.start();
		}	

		logger.debug("HttpResponse: {}", rets);
		if(worker instanceof FileTransferWorker || worker instanceof ControlWorker){
			//callback worker will offer the client a callback function
			String callback = paras.get(AmznCDConstants.STR_CD_LS_CALLBACK);
			// only plain identifier callbacks are echoed back into the response
			if(!StringUtils.isBlank(callback) && callback.matches("[\\w.$]+")){
				// For example, callback=cb123 gives the body "cb123();", while callback=a(b) fails
				// the pattern and the body stays "{}".
				rets = callback + "();";
			}
		}

		try {
			if(OS.isWindows())
				response.getOutputStream().write((rets + "\r\n").getBytes(Charset.forName("UTF-8")));
			else	
				response.getOutputStream().write(rets.getBytes(Charset.forName("UTF-8")));
			response.getOutputStream().flush();
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (IOException e) {
			// If the client disconnects early, the error is only logged and no exception leaves
			// the servlet.
			logger.error("Http socket closed prematurely", e);
		}
	}
}
