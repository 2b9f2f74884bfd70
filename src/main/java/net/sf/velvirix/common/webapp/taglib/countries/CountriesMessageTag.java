package net.sf.velvirix.common.webapp.taglib.countries;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;

import org.apache.taglibs.standard.lang.support.ExpressionEvaluatorManager;
import org.apache.taglibs.standard.tag.common.core.Util;

/**
 * Similar to {@link org.apache.taglibs.standard.tag.rt.fmt.MessageTag}, but
 * displays the localised name of the country specified by a key.
 * If no key is given, ?????? is displayed; an unknown key is shown as ???key???.
 *
 */
public class CountriesMessageTag extends CountriesTagSupport {

  // ----------------------------------------------------------- Constructors 

  public CountriesMessageTag() {
		init();
	}

  private void init() {
		key = null;
		keyValue = null;
		scope = PageContext.PAGE_SCOPE;
		var = null;
	}


  // ----------------------------------------------------- Instance Variables

	private static final String UNDEFINED_KEY = "???";

	protected String key;
	protected String keyValue;
	protected int scope;
	protected String var;

  // --------------------------------------------------------- Public Methods

	/**
	 * Sets the key to be used to lookup the internationalised message.
	 */
	public void setKey(String key) {
		this.key = key;
	}


  /**
   * Sets the scope of the variable used to maintain the the message.
   */
	public void setScope(String scope) {
		this.scope = Util.getScope(scope);
	}


  /**
   * Sets the name of the variable to maintain the message.
   */
	public void setVar(String var) {
		this.var = var;
	}


  /**
   * Evaluates tag attribute
   */
	public int doStartTag() throws JspException {
		int rc = super.doStartTag();
		evaluateExpressions();
		return rc;
	}
	public int doEndTag() throws JspException {
		// Must run first: it fills localizationContext when no bundle attribute was given.
		int ret = super.doEndTag();
		
		// Use the evaluated <key> attribute, or the body content if no attribute was given. The
		// key of this use is a local: the field keeps the attribute as the container set it, so a
		// reused handler takes no body or value of an earlier use.
		String key = this.key;
		if (key != null) {
			// When the key attribute was set, it holds the raw expression, so the value evaluated in
			// doStartTag is used. Otherwise the trimmed body text is used as the key.
			key = keyValue;
		} else if (bodyContent != null && bodyContent.getString() != null) {
			key = bodyContent.getString().trim();
		}
		// Output default value if no key was specified.
		if (key == null || key.equals("")) {
			try {
				pageContext.getOut().print(UNDEFINED_KEY + UNDEFINED_KEY);
				return EVAL_PAGE;
			} catch (java.io.IOException ioe) {
				throw new JspTagException(ioe.getMessage());
			}
		}
		
		// Retrieve localised message for specified key.
		String message = null;
		if (this.localizationContext != null) {
			ResourceBundle bundle = this.localizationContext.getResourceBundle();
			if (bundle != null) {
				try {
					// A key absent from the bundle is ignored here; message stays null and the
					// ???key??? placeholder is used below.
					message = bundle.getString(key);
				} catch (MissingResourceException mre) {
				}
			}
		}
		// The exported placeholder keeps the key as is, while the printed one escapes it. For key
		// "a<b", var gets "???a<b???" but the page gets "???a&lt;b???".
		String countryName = (message != null) ? message : UNDEFINED_KEY + key + UNDEFINED_KEY;
		if (var != null) { // The country name is exported.
			pageContext.setAttribute(var, countryName, scope);
		} else { // The country name is printed.
			try {
				pageContext.getOut().print((message != null) ? message : UNDEFINED_KEY + escapeXml(key) + UNDEFINED_KEY);
			} catch (java.io.IOException ioe) {
				throw new JspTagException(ioe.getMessage());
			}
		}

		return ret;
	}


  // ---------------------------------------------------- ReleasableTag Methods

	/**
	 * Releases any allocated resources.
	 */
	public void release() {
		super.release();
		// Restores the defaults, including page scope, so a reused tag instance carries no earlier
		// attributes.
		init();
	}


  // ---------------------------------------------------------- Custom Methods

	/**
	 * Evaluates the specified tag attribute used for computing the localized
	 * message.
	 */
	private void evaluateExpressions() throws JspException {
		// Evaluate 'key' attribute if specified.
		if (this.key != null) {
			// key keeps the expression text; the String result goes to keyValue, which doEndTag
			// uses as this use's key.
			this.keyValue = (String) ExpressionEvaluatorManager.evaluate(
			          "key",
			          this.key,
			          String.class,
			          this,
			          pageContext);
		}
	}

  //*********************************************************************
	// Expression evaluation

	private static String escapeXml(String text) {
		// Null in gives null out. "R&D" becomes "R&amp;D", and quotes become numeric references.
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


}
