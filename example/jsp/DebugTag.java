/*
 * The host's part: a tag that writes the page's debug flag, as BaseTsmTag decides it.
 */
package jsp;

import com.ibm.tsm.taglib.BaseTsmTag;

import java.io.IOException;

public class DebugTag extends BaseTsmTag {
	@Override
	public void doTag() throws IOException {
		getJspContext().getOut().write("debug=" + getDebug());
	}
}
