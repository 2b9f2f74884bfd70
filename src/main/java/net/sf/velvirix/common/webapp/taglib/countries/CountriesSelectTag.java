package net.sf.velvirix.common.webapp.taglib.countries;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.taglibs.standard.lang.support.ExpressionEvaluatorManager;

/**
 * Presents a full list of countries in a &lt;select&gt; tag.
 */
public class CountriesSelectTag extends CountriesTagSupport {


	// ----------------------------------------------------- Instance Variables

	private final static Log log = LogFactory.getLog(CountriesSelectTag.class);

	private static final String DEFAULT_NAME = "country";

	private String name;
	private String selectedKey;
	private String selectedKeyValue;
	private String style;
	private String className;
	private String id;

  // ----------------------------------------------------------- Constructors 

	public CountriesSelectTag() {
	  init();
	}

  private void init() {
	  // Reset by release() too, so the name attribute is optional on every use.
	  name = DEFAULT_NAME;
	  selectedKey = null;
	  selectedKeyValue = null;
	  style = null;
	  className = null;
	  id = null;
	}


  // --------------------------------------------------------- Public Methods

	/**
	 * Sets the code of the country to be pre-selected in the &lt;select&gt; box.
	 */
	public void setSelectedKey(String value) {
		selectedKey = value;
	}

	/**
	 * Sets the <code>name</code> attribute of the &lt;select&gt; box.
	 */
	public void setName(String value) {
		this.name = value;
	}

	/**
	 * Sets the <code>id</code> attribute of the &lt;select&gt; box.
	 */
	public void setId(String value) {
		this.id = value;
	}

	/**
	 * Sets the <code>style</code> attribute of the &lt;select&gt; box.
	 */
	public void setStyle(String value) {
		this.style = value;
	}

	/**
	 * Sets the <code>class</code> attribute of the &lt;select&gt; box.
	 */
	public void setClassName(String value) {
		this.className = value;
	}


  /**
   * Evaluates tag attributes.
   */
  public int doStartTag() throws JspException {
	 int rc = super.doStartTag();
	 evaluateExpressions();
	 return rc;
  }


  /**
   * Processes the body to determine which country should be preselected.
   * Iterates over the list of countries and prints the names and the
   * corresponding country codes.
   */
	public int doEndTag() throws JspException {
		int ret = super.doEndTag();
		// Needs localizationContext, which super.doEndTag has just set. With no selectedKey, the
		// locale's country (for example "ES" from es_ES) is preselected. The locale can be null,
		// and then nothing is chosen here. The choice is a local, so a reused handler does not
		// keep this use's locale country. A selectedKey attribute holds the expression; its value,
		// evaluated in doStartTag, is in selectedKeyValue.
		String selectedKey = (this.selectedKey != null) ? selectedKeyValue : null;
		if ((selectedKey == null || selectedKey.length() == 0) && localizationContext.getLocale() != null) {
			selectedKey = localizationContext.getLocale().getCountry();
		}
		// A locale without a country gives "", which becomes null so that no option is marked
		// selected.
		if (selectedKey != null && selectedKey.length() == 0) {
			selectedKey = null;
		}

		if (log.isDebugEnabled()) {
			if (selectedKey == null) {
				log.debug("Can not determine country to be selected");
			} else {
				log.debug("Using " + selectedKey + " as selected country");
			}
		}

		try {
			pageContext.getOut().print(initSelectTag());

			// The body is written after the opening tag and before the country list, so it can add
			// leading options such as an empty choice.
			if (bodyContent != null && bodyContent.getString() != null) {
				pageContext.getOut().print(bodyContent.getString());
			}
			// Options come out in the map's order, that is, sorted by country name, not by code.
			pageContext.getOut().print(printCountries(getCountries(), selectedKey));

			pageContext.getOut().print(endSelectTag());
		} catch (IOException ioe) {
			throw new JspTagException(ioe.toString());
		}
		return ret;
	}


	/**
	 * @return The first part of the &lt;select&gt; html tag.
	 */
	private String initSelectTag() {
		StringBuffer output = new StringBuffer("");
		output.append("<select");
		output.append(" name=\"");
		// name defaults to "country" and is always emitted; id, class and style appear only when
		// set.
		output.append(escapeXml(name));
		output.append("\"");
		if (id != null) {
			output.append(" id=\"");
			output.append(escapeXml(id));
			output.append("\"");
		}
		if (className != null) {
			output.append(" class=\"");
			output.append(escapeXml(className));
			output.append("\"");
		}
		if (style != null) {
			output.append(" style=\"");
			output.append(escapeXml(style));
			output.append("\"");
		}
		output.append(">\n");
		return output.toString();
	}


	/**
	 * @return The last part of the &lt;select&gt; html tag.
	 */
	private String endSelectTag() {
		return "</select>\n";
	}

	private static String escapeXml(String text) {
		if (text == null) {
			return null;
		}
		StringBuffer out = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&#034;"); break;
				case '\'': out.append("&#039;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}


  /**
   * @return The list of countries formatted according to the html specification.
   */
	private String printCountries(SortedMap countries, String selectedKey) {
		StringBuffer output = new StringBuffer("");
		for (Iterator iter = countries.entrySet().iterator(); iter.hasNext();) {
			Map.Entry element = (Map.Entry) iter.next();
			// The map holds name to code, so the value is the code that goes in the option value.
			Object isoCode = element.getValue();
			Object name = element.getKey();
			output.append("<option value=\"");
			output.append(isoCode);
			output.append("\"");
			// Exact, case-sensitive match against the bundle key. A null selectedKey never
			// matches.
			if (isoCode.equals(selectedKey)) {
				output.append(" selected=\"selected\"");
			}
			output.append(">");
			output.append(name);
			output.append("</option>\n");
		}
		return output.toString();
	}

  // ---------------------------------------------------- ReleasableTag Methods

  /**
   * Releases any allocated resources.
   */
  public void release() {
  	super.release();
  	init();
  }

  // ---------------------------------------------------------- Custom Methods

	/**
	 * Evaluates the specified tag attribute.
	 */
	private void evaluateExpressions() throws JspException {
		// Evaluate 'selectedKey' attribute if specified.
		if (this.selectedKey != null) {
			// selectedKey keeps the expression, so a reused handler evaluates it again; the String
			// result goes to selectedKeyValue.
			this.selectedKeyValue = (String) ExpressionEvaluatorManager.evaluate(
			          "selectedKey",
			          this.selectedKey,
			          String.class,
			          this,
			          pageContext);
		}
	}

}
