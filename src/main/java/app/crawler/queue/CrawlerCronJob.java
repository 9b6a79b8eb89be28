/*
 * Runs periodic crawler maintenance and keeps schedule definitions patched. On each tick, execute
 * first expires stale leases, then flushes the context logger, then re-submits due callback
 * entries as crawl results. Construction also registers a ScheduleEvent listener. That listener
 * reloads named definitions that target CrawlerCronBean and writes the context's script source
 * into them. All shared state lives in the CrawlEnvironment's cache, services and repositories.
 */
package app.crawler.queue;

import com.soso.common.cron.schedule.ScheduleBean;
import com.soso.crawler.model.Crawler_CrawlUrlTable;
import com.soso.crawler.model.Crawler_SiteTable;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CrawlerCronJob extends AbstractCronJob
{
    private CrawlEnvironment context;

    public CrawlerCronJob(CrawlEnvironment context) {
        super(context);
        this.context = context; 
        // Each constructed job adds its own listener to TaskScheduler.
        registerListener();
    }
    
    /**
     * The lease and callback steps catch their own exceptions, but an exception from flushLogs
     * propagates and skips retryCallbacks.
     */
    @Override
    public void execute(ScheduleBean bean) {
    	// cleanup any expired leases
    	cleanExpiredLeases();
        // flush cached logs
        flushLogs();
        // check callback queue to see if there are URLs that need a crawl retrial
        retryCallbacks();
    }
    
    private void registerListener() {
    	final Class eventClz = ScheduleEvent.class;
    	final String eventName = eventClz.getName();
		TaskScheduler.addListener(eventClz, new TaskScheduler.ScheduleListener() {
			@Override
			public void onEvent(String reference) {
    		 // ignore notifications for the event class itself
			  if (eventName.equals(reference)) {
				return;
			  }
			  reloadConfig(reference);
			}
		});
    }
    
    private void reloadConfig(String name) {
    	try {
          ScheduleRegistry registry = ScheduleRegistry.getInstance();
          registry.register(new ScheduleRequest(getClass()));
          ScheduleDefinition def = registry.findDefinition(name);
          
          String clzName = def.getTarget().getClassName();
          // only definitions targeting CrawlerCronBean are patched
		  if (!clzName.equals(CrawlerCronBean.class.getName())) {
			return;
		  }
          
          ScheduleAction[] actions = def.getActions();
          String source = ScheduleScripts.scriptOf(context.getScriptSource());
          for (ScheduleAction action : actions) {
        	String modifiers = CronUtils.modifiersOf(action.getModifiers());  
        	// Only actions whose modifiers render exactly as "public" receive the braced script
        	// source; other actions keep theirs.
        	if (modifiers.equals("public")) {
        	  source = "{"+source+"}";
              action.setSource(source);
        	}
          }
          
          def.apply();
          
    	} catch(Exception e){
    	  // Logged with an empty message and not rethrown to the listener.
    	  CrawlLogger.error("", e);
    	}
    }
    
    private void cleanExpiredLeases() {
      try {
      	// refresh LCDATE when missing or older than a minute
  		Long lastClean = (Long) context.getCache().get(CacheKey.LCDATE.name());
    	// Only the stale branch also drops the LOGS entry from the cleanup store; a missing stamp
    	// is just initialised.
    	if (lastClean == null) {
          context.setLcDate(context.now());
  		}else if (System.currentTimeMillis() - lastClean > 60000) {
  		    context.setLcDate(context.now());
    		context.getServices().getCleanupStore().remove(CacheKey.LOGS.name());
  		}
  		
    	Set<Long> leaseIds = context.getLeases().keySet();
    	Map<String, Long> timeline = context.getCache().getMap(CacheKey.LCDATE2.name());
  	    // Each lease's last-use time is looked up in LCDATE2 by the id's decimal string. A lease
  	    // with no entry leaves the leases only. A lease unused for over 60000 ms also leaves the
  	    // cleanup store: used at 1,000,000, now 1,061,000 gives 61,000 and removal.
  	    if (leaseIds!=null && !leaseIds.isEmpty()) {
  	      for (Long id : leaseIds) {
  	        Long timeUsed = timeline.get(String.valueOf(id));
  	    	if (timeUsed == null) {
  	    	  context.removeLease(id);
  	    	}else if (System.currentTimeMillis() - timeUsed > 60000) {
  	    	  // invalid lease should be removed from overall leases
  	    	  context.removeLease(id);
  	    	  context.getServices().getCleanupStore().remove(id);
  	    	}
  	      }  
  	    }
      } catch(Exception e){
    	// Reported, not rethrown, so execute goes on to flush logs.
    	ErrorReporter.report(e);
  	  }
  	}
    
    private void flushLogs() {
    	// flush cached logs
        context.getLogger().flush();
    }
    
    private void retryCallbacks() {
    	Map<String, Object[]> callbackSet = context.getServices().getCallbackQueue().getPendingCallbacks();
    	// Minutes an entry waits before retry: 5 unless system.property.callbackTime gives another
    	// integer.
    	int mins = 5;
    	String timeValue = context.getServices().getConfig().getString("system.property.callbackTime");
    	if (timeValue != null) {
    		mins = Integer.parseInt(timeValue);
    	}
    	try {
    		if (callbackSet != null) {
    		  Date now = new Date();
    		  CrawlerSiteRepo siteRepo = context.getSiteRepo();
			  Iterator<String> itr = callbackSet.keySet().iterator();
			  while(itr.hasNext()) {
			    String key = itr.next();
			    // Array by position: 0 time in ms the wait counts from, 1 method, 2 last crawl
			    // date, 3 parse-header flag, 4 referrer, 5 connect timeout, 6 charset, 7 follow
			    // flag, 8 retries so far, 9 priority, 10 depth.
			    Object[] data = callbackSet.get(key);
			    // Entries not yet due stay queued for a later run.
			    if (!isDue((Long)data[0], now, mins))
		    	   continue;
			    String method = (String)data[1];
			    Long lastCrawlDate = (Long)data[2];
			    Boolean parseHeader = (Boolean)data[3];
			    String referUrl = (String)data[4];
			    Integer connTimeout = (Integer)data[5];
			    String charset = (String)data[6];
			    Boolean follow = (Boolean)data[7];
			    Integer retryCount = (Integer)data[8];
			    Integer priority = (Integer)data[9];
			    Integer depth = (Integer)data[10];
			    int retries = retryCount.intValue();
			    retries ++;
			    // The count is incremented before the test. Stored counts 0 to 2 are re-saved as 1
			    // to 3, and a stored 3 or more is dropped without retry.
			    if (retries < 4) {
			    	Crawler_CrawlUrlTable url = context.getUrlRepo().findById(Long.valueOf(key));
			    	if (url != null) {
			          Crawler_SiteTable site = siteRepo.findSite(url.getSiteId());
			          context.getCrawlService().getUrlService().saveCrawlResult(url.getSiteId(),
				    		   url.getId(), url.getUrl(), method, parseHeader, follow, charset, connTimeout, referUrl, lastCrawlDate, 0, 1, 0, site.getDelay(), retries, priority, depth);
			    	}
			    }
		    	// always remove from callback queue
				context.getServices().getCallbackQueue().removeCallback(key);
			  }
    		}
    	} catch(Exception e){
    	  ErrorReporter.report(e);
    	}
    }
    
    /**
     * True once expect reaches time plus mins; with time 10:00 and mins 5 it is due at 10:05
     * exactly, not at 10:04.
     */
    private static boolean isDue(long time, Date expect, int mins) {
    	GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(time);
		gc.add(Calendar.MINUTE, mins);
		if (expect.before(gc.getTime()))
		   return false;
		return true;
    }
}
