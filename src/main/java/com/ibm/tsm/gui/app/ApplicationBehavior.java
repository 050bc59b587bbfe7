/*
 * Builds the single application manager that owns an ordered list of services, wiring logging and
 * event delivery before any service exists. The constructor installs a do-nothing polling
 * provider, registers one EventService with both the polling manager and the WebSocket endpoint,
 * and puts that service first in the list. startup() and shutdown() walk the list in insertion
 * order, log and skip any service that throws, and record state and start time. The command facade
 * mode must be set before startup() for the scheduler to receive it.
 */
package com.ibm.tsm.gui.app;

import com.ibm.evo.app.IApplicationManager;
import com.ibm.evo.app.IService;
import com.ibm.evo.events.ClientConsumableEvent;
import com.ibm.evo.events.IPollingProvider;
import com.ibm.evo.events.PollResponse;
import com.ibm.evo.events.PollingManager;
import com.ibm.evo.util.log.EvoLogger;
import com.ibm.evo.util.security.ActiveUserManager;
import com.ibm.tsm.command.builder.CmdBuilderManager;
import com.ibm.tsm.command.facade.CommandFacade;
import com.ibm.tsm.gui.connections.ConnectionManager;
import com.ibm.tsm.gui.connections.manage.ConfigurationManager;
import com.ibm.tsm.gui.events.EventService;
import com.ibm.tsm.gui.events.EventServiceEndpoint;
import com.ibm.tsm.gui.events.TsmMessageService;
import com.ibm.tsm.gui.jobs.GridFilterCleanupJob;
import com.ibm.tsm.gui.jobs.MemoryMonitorJob;
import com.ibm.tsm.gui.tasks.TsmTaskManager;
import com.ibm.tsm.logging.OCLogGroups;
import com.ibm.tsm.logging.OCLogger;
import com.ibm.tsm.scheduler.OCSchedulerManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Class responsible for creating and managing lifecycle of all the services used.<br>
 * <br>
 * Services must be added to the app during construction.<br>
 * <br>
 * Order of adding determines the startup order
 */
public class ApplicationBehavior implements IApplicationManager
{
    private static OCLogger logger = OCLogger.getLogger(OCLogGroups.OC_CONTROL);

    /**
     * Synchronized lazy creation, so concurrent first callers share one instance and the
     * constructor's global setup runs only once.
     */
    public static synchronized ApplicationBehavior getInstance()
    {
        if (instance == null)
        {
            instance = new ApplicationBehavior();
        }
        return instance;
    }

    private ApplicationBehavior()
    {

        logger.logInfo("***STARTING OPERATIONS CENTER APPLICATION***, Version %s Build %s", "8.1.17.000", "20221121-1300");
        logger.logInfo("Setting evo logger adapter");
        OCLogger evoLogger = OCLogger.getLogger(OCLogGroups.OC_EVO);
        // Routes the framework's logging and usage logging into the application's log groups
        // before any service is constructed, so messages from construction land there too.
        EvoLogger.setLogger(evoLogger);
        OCLogger usageLogger = OCLogger.getLogger(OCLogGroups.OC_CLIENT_USAGE);
        EvoLogger.setUsageLogger(usageLogger);

        logger.logInfo("Polling has been replaced by WebSocket. Stubbing the polling provider.");
        // Every method is empty and poll returns null, so events added through this provider are
        // dropped; delivery to clients goes through the EventService endpoint instead.
        PollingManager.setProvider(new IPollingProvider() {
            @Override
            public void startup() {}
            @Override
            public void shutdown() {}
            @Override
            public void addEvent(ClientConsumableEvent event) {}
            @Override
            public PollResponse poll(long sessionId, boolean reset, long pollNumber) { return null; }
        });

        EventService es = new EventService();
        PollingManager.subscribe(es);
        // The same instance is subscribed, handed to the endpoint and added as the first service,
        // so all three paths share its state.
        EventServiceEndpoint.setEventService(es);



        // INIT services list
        services = new ArrayList<IService>();

        // add services
        // ORDER OF ADDING DETERMINES STARTUP ORDER
        logger.logInfo("Adding service: Event service");
        services.add(es);
        logger.logInfo("Adding service: Message Service");
        services.add(new TsmMessageService());
        logger.logInfo("Adding service: Active user manager");
        services.add(new ActiveUserManager());
        logger.logInfo("Adding service: Task manager");
        services.add(new TsmTaskManager());
        logger.logInfo("Adding service: Connection manager");
        services.add(new ConnectionManager());
        logger.logInfo("Adding service: Features manager");
        services.add(new FeaturesManager());
        logger.logInfo("Adding service: Command Builder manager");
        services.add(new CmdBuilderManager());
        logger.logInfo("Adding service: Configuration manager");
        services.add(new ConfigurationManager());
        logger.logInfo("Adding service: Scheduler");
        services.add(new OCSchedulerManager());
        logger.logInfo("Adding job: Memory monitor");
        // Both jobs are obtained through getInstance rather than constructed here like the
        // services above.
        services.add(MemoryMonitorJob.getInstance());
        logger.logInfo("Adding job: Grid filter cleanup");
        services.add(GridFilterCleanupJob.getInstance());
        logger.logInfo("Done adding services.");

    }

    public synchronized void startup()
    {
        logger.logInfo("Starting services");
        for (IService service : services)
        {
            try
            {
                // The scheduler is the only service configured at start; it receives whatever mode
                // is set at that moment, or null if setCommandFacadeMode was never called.
                if (service instanceof OCSchedulerManager)
                {
                    ((OCSchedulerManager) service).setCommandFacadeMode(m_commandFacadeMode);
                }
                service.startup();
            }
            catch (Exception e)
            {
                // A failing service is logged and the loop moves on, so later services still start
                // and state still becomes Started.
                logger.logException(e, "Problem starting service: "+ service.toString());
            }
        }
        state = IApplicationManager.ApplicationState.Started;
        // Uptime counts from the end of startup, after every service has been tried.
        startTime = System.currentTimeMillis();
        logger.logInfo("Completed starting services");
    }

    public synchronized void shutdown()
    {
        logger.logInfo("Stopping services");
        // Services stop in the same order they started.
        for (IService service : services)
        {
            try
            {
                // An exception from one service does not stop the rest from being shut down, and
                // state still becomes Stopped.
                service.shutdown();
            }
            catch (Exception e)
            {
                logger.logException(e, "Problem stopping service: "+ service.toString());
            }
        }
        state = IApplicationManager.ApplicationState.Stopped;
        logger.logInfo("***COMPLETED STOPPING SERVICES***");
    }

    /**
     * Returns at once without waiting or checking state.
     */
    public void waitUntilStarted() throws InterruptedException
    {
        // do nothing
    }

    public ApplicationState getState()
    {
        return state;
    }

    public long getUptime()
    {
        return System.currentTimeMillis() - startTime;
    }

    public void setDebug(boolean d)
    {
        m_debug = d;
    }

    public boolean isDebug()
    {
        return m_debug;
    }

    public void setCommandFacadeMode(CommandFacade.Mode mode)
    {
        m_commandFacadeMode = mode;
    }

    public CommandFacade.Mode getCommandFacadeMode()
    {
        return m_commandFacadeMode;
    }

    private static ApplicationBehavior instance = null;
    /**
     * Starts as Stopped; only startup() and shutdown() change it, and service failures do not
     * affect it.
     */
    private IApplicationManager.ApplicationState state = IApplicationManager.ApplicationState.Stopped;
    private long startTime;
    private boolean m_debug;
    private CommandFacade.Mode m_commandFacadeMode;
    private List<IService> services;
}
