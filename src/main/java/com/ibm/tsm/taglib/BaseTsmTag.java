/*
 * Base class for simple JSP tags that gives subclasses a shared logger and a debug check: the
 * request's "debug" parameter wins when present, otherwise the servlet context's "debug" init
 * parameter applies, and only the exact value "1" turns debugging on.
 */
package com.ibm.tsm.taglib;

import com.ibm.tsm.logging.OCLogGroups;
import com.ibm.tsm.logging.OCLogger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

public abstract class BaseTsmTag extends SimpleTagSupport
{
  protected static OCLogger logger = OCLogger.getLogger(OCLogGroups.OC_SERVLET);
  protected String version = "20221121-1300";

  /**
   * This method determines whether the debug flag is set in the request or the config parms.
   * @return debug
   */
  protected boolean getDebug()
  {
    PageContext pageContext = (PageContext) getJspContext();
    HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
    ServletContext ctx = pageContext.getServletContext();
    String reqDebug = request.getParameter("debug");
    // A missing context parameter, or any value other than "1", is normalised to "0".
    String cfgDebug = "1".equals(ctx.getInitParameter("debug")) ? "1" : "0";

    boolean debug = false;
    logger.text(this, "doTag", "REQ debug: "+reqDebug);
    logger.text(this, "doTag", "CFG debug: "+cfgDebug);

    // Any request value overrides the config, so "?debug=0" or "?debug=yes" gives false even when
    // the config is "1".
    if (reqDebug != null)
      debug = reqDebug.equals("1") ? true : false;
    else
      debug = cfgDebug.equals("1") ? true : false;

    logger.text(this, "getDebug", "debug: "+debug);
    return debug;
  }

}
