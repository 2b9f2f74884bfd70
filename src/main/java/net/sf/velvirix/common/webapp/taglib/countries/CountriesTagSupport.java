package net.sf.velvirix.common.webapp.taglib.countries;

import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.jstl.fmt.LocalizationContext;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.taglibs.standard.lang.support.ExpressionEvaluatorManager;
import org.apache.taglibs.standard.tag.common.fmt.BundleSupport;

/**
 * Base class for all of the tags that process country names 
 * (and their ISO short codes). This class specifies the ability
 * to set a globalized resource bundle name to be used to retrieve
 * the localizable strings. If none is specified, a default resource
 * bundle with the name net.sf.velvirix.common.webapp.taglib.countries.Countries
 * is searched for in the classpath.
 */
public class CountriesTagSupport extends BodyTagSupport {

  // ------------------------------------------------------------ Constructor

  public CountriesTagSupport() {
    super();
    init();
  }

  // ------------------------------------------------------------ Constants


  public static final String DEFAULT_BUNDLE_BASE_NAME = "net.sf.velvirix.common.webapp.taglib.countries.Countries";


  // ----------------------------------------------------- Instance Variables

  private final static Log log = LogFactory.getLog(CountriesTagSupport.class);

  protected String bundle;
  protected LocalizationContext localizationContext;


  // --------------------------------------------------------- Public Methods

  /**
   * Sets the expression for the localization context to use.
   */
  public void setBundle(String bundle) {
	this.bundle = bundle;
   }

  // ---------------------------------------------------- ReleasableTag Methods

  /**
   * Releases all resources and restores the value of all variables.
   */
  public void release() {
    // Called by the container before reuse; clears the bundle expression and the resolved context.
    init();
  }


  /**
   * Initializes this tag's variables to their default values.
   */
  private void init() {
    this.bundle = null;
    this.localizationContext = null;
  }

  // ------------------------------------------------------ TagSupport Methods

  /**
   * Evaluates tag attributes.
   */
  public int doStartTag() throws JspException {
	evaluateExpressions();
	// Buffering the body makes bodyContent available to the subclasses' doEndTag, which read it as
	// a key or as extra options.
	return EVAL_BODY_BUFFERED;
  }


  /**
   * Sets up the locale and resource bundle used for this tag's body.
   */
  public int doEndTag() throws JspException {
	// Only when no bundle attribute was given; otherwise doStartTag already set
	// localizationContext. The order of fallbacks is: an enclosing fmt bundle tag, then the JSTL
	// locale with the default Countries bundle, then the JVM default locale.
	if (this.bundle == null) {
	  Tag tag = findAncestorWithClass(this, BundleSupport.class);
	  if (tag != null) {
		BundleSupport parent = (BundleSupport) tag;
		// The parent's context carries the parent's bundle, so keys are looked up there, not in
		// the default Countries bundle.
		localizationContext = parent.getLocalizationContext();
		if (log.isDebugEnabled()) {
		  log.debug("Using resource bundle from parent <bundle> tag");
		}
	  } else { // Use jstl localization context.
		LocalizationContext lc = BundleSupport.getLocalizationContext(pageContext);		
		if (lc != null && lc.getLocale() != null) { // Use jstl locale.
		  Locale jstlLocale = lc.getLocale();
		  // ResourceBundle.getBundle throws MissingResourceException if no Countries bundle is on
		  // the classpath.
		  ResourceBundle bundle = ResourceBundle.getBundle(CountriesTagSupport.DEFAULT_BUNDLE_BASE_NAME, jstlLocale);
		  localizationContext = new LocalizationContext(bundle, jstlLocale);
		  if (log.isDebugEnabled()) {
			log.debug("Using default resource bundle with jstl locale");
		  }
		} else { // Use jvm default locale.
		  ResourceBundle bundle = ResourceBundle.getBundle(CountriesTagSupport.DEFAULT_BUNDLE_BASE_NAME);
		  localizationContext = new LocalizationContext(bundle);
		  if (log.isDebugEnabled()) {
			log.debug("Using default resource bundle with default locale");
		  }
		}
	  }
	}
	return EVAL_PAGE;
  }


  // ---------------------------------------------------------- Custom Methods

  /**
   * @return A map sorted by country names and containing the country codes.
   */
  protected SortedMap getCountries() {
	// Every key in the bundle is treated as a country code, including the keys of a parent bundle.
	// localizationContext must already be set by doStartTag or doEndTag.
	ResourceBundle bundle = this.localizationContext.getResourceBundle();
	// Keys of this map are country names, so when two codes share a name, the one read later
	// overwrites the earlier. The order is String natural order, not locale collation: "Åland"
	// sorts after "Zimbabwe".
	SortedMap<String, String> countries = new TreeMap<String, String>();
	Enumeration keys = bundle.getKeys();
	while(keys.hasMoreElements()) {
	  String key = (String) keys.nextElement();
	  String country = bundle.getString(key);
	  countries.put(country, key);
	}
	return countries;
  }

  /**
   * Processes tag attributes.
   */
  private void evaluateExpressions() throws JspException {

	// Evaluate 'bundle' attribute if specified.
	if (this.bundle != null) {
	  // The bundle attribute must evaluate to a LocalizationContext object, not to a base name.
	  this.localizationContext = (LocalizationContext) ExpressionEvaluatorManager.evaluate(
					"bundle",
					this.bundle,
					LocalizationContext.class,
					this,
					pageContext);
	}
  }

}
