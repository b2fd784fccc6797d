/*
 * Runs a budget forecasting job in two steps. It first asks a remote endpoint to start the job
 * with a JSON POST, and only if that call returns a 2xx status does it refresh a cache of register
 * transactions for every user who had transactions in the chosen period.
 * processBudgetForecastingJob works out the date window, fetches per-user transaction counts from
 * the register adapter, calls StartRemoteJob and then writes one cache entry per directory ID.
 * StartRemoteJob sets up the WebClient's timeouts, TLS settings and headers through
 * setWebClientConfigProperties and addRequestHeaders. The JSON provider list is static and shared
 * by all instances, while httpHeaders is an instance field kept between calls.
 */
package com.sap.banking.data.analysis.jobs.bo;

import com.fasterxml.jackson.jaxrs.json.JacksonJaxbJsonProvider;
import com.galtezo.beans.DateTime;
import com.galtezo.beans.SecureUser;
import com.galtezo.beans.register.RegisterTransaction;
import com.galtezo.beans.register.RegisterTransactions;
import com.galtezo.efs.adapters.profile.exception.ProfileException;
import com.galtezo.efs.adapters.profile.interfaces.RegisterAdapter;
import com.sap.banking.common.cache.beans.RegisterTransactionCacheKey;
import com.sap.banking.common.cache.exceptions.CacheServiceException;
import com.sap.banking.common.cache.interfaces.ICacheService;
import com.sap.banking.common.constants.CacheConstants;
import com.sap.banking.common.exception.BLException;
import com.sap.banking.configuration.services.WSSecurityConfigService;
import com.sap.banking.data.analysis.jobs.beans.BudgetForecastingJob;
import com.sap.banking.data.analysis.jobs.interfaces.DataAnalysisService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Implements the interface DataAnalysisService
 */
public class DataAnalysisServiceImpl implements DataAnalysisService {

	@Autowired
	@Qualifier("registerAdapterRef")
	private RegisterAdapter registerAdapter;

	@Autowired
	@Qualifier("icacheService")
	protected ICacheService cacheService;

	@Autowired
	@Qualifier("wsSecurityProperties")
	protected WSSecurityConfigService wsSecurityConfigService;

	private static final Logger logger = LoggerFactory.getLogger(DataAnalysisServiceImpl.class);

	/* default last days count. */
	public static final int DEFAULT_DAYS = 90;

	/**
	 * Filled once in the static block below and reused for every WebClient this class creates.
	 */
	private static List<Object> providers = new ArrayList<Object>();

	/**
	 * Created lazily by StartRemoteJob and kept on the instance, so a header added in one call is
	 * still present in later calls.
	 */
	Map<String, String> httpHeaders;
	
	private static final int STATUS_SUCCESS = 1; 
	
	static {
		JacksonJaxbJsonProvider provider = new JacksonJaxbJsonProvider();
		providers.add(provider);
	}

	/**
	 * processBudgetForecastingJob
	 * 
	 * @param sUser
	 * @param budgetForecastingJob
	 * @param extra
	 * @throws BLException
	 */
	public String processBudgetForecastingJob(final SecureUser sUser, final BudgetForecastingJob budgetForecastingJob,
			final Map<String, String> extra) throws BLException {
		String cacheId = CacheConstants.REGTRANS_FORECAST_SOURCE;
		String methodname = "DataAnalysisServiceImpl.processBudgetForecastingJob(SecureUser, BudgetForecastingJob, Map<String, String>)";

		try {

			// Fails fast when the forecast cache is off. This BLException is caught by the generic
			// handler at the end and wrapped in another BLException.
			if (!cacheService.isEnabled(cacheId)) {
				throw new BLException(methodname, -1, "cacheId is not configured -" + cacheId);
			}

			// create - from date and to date for registrier transations

			String daysStr = budgetForecastingJob.getDays();
			// Examples: "30" gives 30, while "abc", "0" or "-5" all fall back to 90, and so does a
			// null days value.
			int days = DataAnalysisServiceImpl.DEFAULT_DAYS;

			if (daysStr != null) {
				try {
					days = Integer.parseInt(daysStr);
				} catch (Exception e) {
					days = DataAnalysisServiceImpl.DEFAULT_DAYS;
				}

				if (days <= 0) {
					days = DataAnalysisServiceImpl.DEFAULT_DAYS;
				}

			}

			// to date - today
			Date toDate = getTodaysdate();

			// from date
			Date fromDate = getFromDate(days);

			// transaction count per user
			Map<String, Integer> userTransactionCount = registerAdapter.getRegisterTransactionsCountByUser(sUser,
					fromDate, toDate);

			// When no user had transactions in the window, the remote job is not started and the
			// method still returns "OK".
			if (userTransactionCount != null && !userTransactionCount.isEmpty()) {
				// start the job using jobURl

				// make it sync - execute the job before cache update
				int status  = StartRemoteJob(budgetForecastingJob);
				
				// The cache is rebuilt only after the remote job reports success. On failure the
				// error is logged, nothing is cached and "OK" is still returned.
				if(status == DataAnalysisServiceImpl.STATUS_SUCCESS){
					// update cache - one entry per directory, keyed by directory ID
					Iterator<String> itr = userTransactionCount.keySet().iterator();

					while (itr.hasNext()) {
						String directoryID = itr.next();

						RegisterTransactionCacheKey cacheKey = new RegisterTransactionCacheKey();
						cacheKey.setDirectoryID(directoryID);

						// default registerTransactions
						RegisterTransactions registerTransactions = new RegisterTransactions();
						RegisterTransaction registerTransaction = new RegisterTransaction();
						// Each entry starts from a single template transaction with ACCOUNT set to
						// ALL_ACCOUNTS. The adapter then fills the collection for the whole
						// window.
						registerTransaction.set("ACCOUNT", "ALL_ACCOUNTS");

						registerTransactions.add(registerTransaction);

						// Builds a separate user for each directory ID that keeps only the
						// caller's locale, so the lookup runs for that profile rather than for
						// sUser.
						SecureUser secureUser = new SecureUser(sUser.getLocale());
						secureUser.setUserType(1);
						secureUser.setBankID("1000");
						secureUser.setProfileID(cacheKey.getDirectoryID());

						registerAdapter.getRegisterTransactions(registerTransactions, getDateTime(fromDate),
								getDateTime(toDate), true, secureUser);

						// Replaces any earlier entry for the same directory ID.
						cacheService.put(cacheId, cacheKey, registerTransactions);
						
						
					}
				}else{
					
					logger.error(" Error Processing Job "
		          		+  "DataAnalysisServiceImpl.processBudgetForecastingJob() - remote connection error");
				}

			}

		} catch (ProfileException e) {
			logger.error(e.getMessage(), e);
			throw new BLException(-1, e, methodname, e.getLocalizedMessage());
		} catch (CacheServiceException e) {
			logger.error(e.getMessage(), e);
			throw new BLException(-1, e, methodname, e.getLocalizedMessage());
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new BLException(-1, e, methodname, e.getLocalizedMessage());
		}

		return "OK";
	}

	/**
	 * return today's date upto 23:59:59 secs
	 */
	private Date getTodaysdate() {
		GregorianCalendar cal = new GregorianCalendar();

		// Moves the time to 23:59:59 on the current day so that the window includes all of today.
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);

		Date dateWithoutTime = cal.getTime();

		return dateWithoutTime;
	}

	private Date getFromDate(final int days) {
		GregorianCalendar cal = new GregorianCalendar();

		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		// Counts back from midnight today. For example, days = 90 on day D gives 00:00:00 of D
		// minus 90, so with the end date the window spans 91 calendar days including today.
		cal.add(Calendar.DAY_OF_MONTH, -days);

		Date dateWithoutTime = cal.getTime();

		return dateWithoutTime;

	}

	private DateTime getDateTime(final Date date) {
		DateTime dateTime = new DateTime();
		dateTime.setTime(date);

		return dateTime;
	}


	private int StartRemoteJob(final BudgetForecastingJob budgetForecastingJob) {

try { 
			
			String methodName = "com.sap.banking.data.analysis.jobs.bo.DataAnalysisServiceImpl.StartRemoteJob()";
			int status = 0;
			
			logger.info("Processing request in " 
					+  methodName);
			
			String url = budgetForecastingJob.getJobUrl();
			
			// A missing or empty URL is reported as failure (-1) without any network call.
			if(url == null || url.isEmpty()){
				logger.error("Job Url is null"
			          		+  methodName);
				
				status =  -1; // Failure
				return status;
			}
			
			WebClient client = WebClient.create(url, providers);

			// Both Accept and Content-Type are JSON. addRequestHeaders never overrides these two.
			client.accept(MediaType.APPLICATION_JSON).header("Content-Type",
					MediaType.APPLICATION_JSON);
			
			setWebClientConfigProperties(client);
			
			if (httpHeaders == null) {
				httpHeaders = new HashMap<String, String>();
			}

			// A null token adds no header, but a token stored by an earlier call stays in
			// httpHeaders.
			String nsToken = wsSecurityConfigService.getNswsToken();

			if (nsToken != null) {
				httpHeaders.put("ns.ws.token", nsToken);
			}

			this.addRequestHeaders(client, httpHeaders);

			
			JSONObject json = new JSONObject();
			json.put("ID", budgetForecastingJob.getJobId());
			json.put("Name", budgetForecastingJob.getJobName());
			
			json.put("Operation",budgetForecastingJob.getJobOperationName());
			json.put("URL", url);
			json.put("Days",budgetForecastingJob.getDays());

			// The body carries the job's ID, name, operation, URL and the raw days string, not the
			// parsed or defaulted day count.
			Response response = client.post(json);
			
			logger.info(" Ststus " 
					+ response.getStatus());
			
			// Any status outside 200–299 counts as failure. Exceptions such as timeouts also end
			// as -1 through the catch below.
			if (response.getStatus() < 200 || response.getStatus() >= 300) {
				return -1;
			}
			
			return STATUS_SUCCESS;
			
			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return -1;
		}
	}

	private void setWebClientConfigProperties(final WebClient client) {

		HTTPConduit conduit = (HTTPConduit) WebClient.getConfig(client).getConduit();

		HTTPClientPolicy httpClientPolicy = new HTTPClientPolicy();
		// Both timeouts are 180000 ms, which is three minutes, one for connecting and one for
		// waiting on the response.
		httpClientPolicy.setConnectionTimeout(180000L);
		httpClientPolicy.setReceiveTimeout(180000L);
		conduit.setClient(httpClientPolicy);

		// server certificates are checked against the default truststore
		TLSClientParameters tlsParams = new TLSClientParameters();
		tlsParams.setSecureSocketProtocol("TLS");
		conduit.setTlsClientParameters(tlsParams);

	}

	private Map<String, String> addRequestHeaders(final WebClient client, final Map<String, String> httpHeaders) {
		Map<String, String> headers = new HashMap<String, String>();

		for (Map.Entry<String, String> entry : httpHeaders.entrySet()) {
			// Authorization, Content-Type and Accept are skipped without regard to case, so an
			// entry such as "content-type" cannot replace the JSON headers set earlier. All other
			// entries, such as the token, are sent.
			if (!HttpHeaders.AUTHORIZATION.equalsIgnoreCase(entry.getKey())
					&& !HttpHeaders.CONTENT_TYPE.equalsIgnoreCase(entry.getKey())
					&& !HttpHeaders.ACCEPT.equalsIgnoreCase(entry.getKey())) {
				client.header(entry.getKey(), entry.getValue());
			}
		}

		return headers;
	}

}
