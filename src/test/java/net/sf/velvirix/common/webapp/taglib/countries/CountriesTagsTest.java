/*
 * Tests the countries message and select tags by driving each handler through setPageContext,
 * setParent, doStartTag, an optional body and doEndTag against one mock page, request and
 * response. The use helper returns only what one use printed, so several uses in a test can be
 * checked apart. Cases cover expression keys, body trimming, placeholders, escaping, preselection,
 * the choice of localization context and reuse of one handler.
 */
package net.sf.velvirix.common.webapp.taglib.countries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.jstl.core.Config;
import javax.servlet.jsp.jstl.fmt.LocalizationContext;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

import org.apache.taglibs.standard.tag.el.fmt.BundleTag;
import org.junit.Test;
import org.springframework.mock.web.MockBodyContent;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;

/**
 * Drives the tags through their lifecycle as a JSP container does, with the shipped Countries
 * bundle.
 */
public class CountriesTagsTest {

	/**
	 * JUnit builds a new test instance per test method, so every test starts with an empty
	 * request, response and page scope.
	 */
	private final MockHttpServletRequest request = new MockHttpServletRequest();
	private final MockHttpServletResponse response = new MockHttpServletResponse();
	private final MockPageContext page = new MockPageContext(null, request, response);
	/**
	 * The same default bundle the tags load; it is used to build JSTL contexts and as the expected
	 * bundle in the fallback case.
	 */
	private final ResourceBundle countries = ResourceBundle.getBundle(CountriesTagSupport.DEFAULT_BUNDLE_BASE_NAME);

	/** One use of a tag whose attributes are already set; returns what this use printed. */
	private String use(CountriesTagSupport tag, Tag parent, String body) throws Exception {
		// Output accumulates in the shared response, so this use's text is everything past the old
		// length: with 120 chars already written, substring(120) is this use alone.
		int before = response.getContentAsString().length();
		tag.setPageContext(page);
		tag.setParent(parent);
		// Both tags must ask for a buffered body even when none follows.
		assertEquals(BodyTag.EVAL_BODY_BUFFERED, tag.doStartTag());
		// A null body stands for an empty tag, where the container skips setBodyContent and
		// doInitBody.
		if (body != null) {
			tag.setBodyContent(new MockBodyContent(body, response));
			tag.doInitBody();
		}
		assertEquals(Tag.EVAL_PAGE, tag.doEndTag());
		return response.getContentAsString().substring(before);
	}

	private void setJstlLocale(Locale locale) {
		// Puts a LocalizationContext under the JSTL fmt config key in page scope, which the tags
		// read when no bundle attribute or parent bundle tag applies.
		Config.set(page, Config.FMT_LOCALIZATION_CONTEXT, new LocalizationContext(countries, locale), PageContext.PAGE_SCOPE);
	}

	// ------------------------------------------------------------------ message

	@Test
	public void messagePrintsTheNameOfTheEvaluatedKey() throws Exception {
		request.setParameter("code", "DE");
		CountriesMessageTag tag = new CountriesMessageTag();
		// The key is an EL expression evaluated against the request, so param.code yields DE.
		tag.setKey("${param.code}");
		assertEquals("Germany", use(tag, null, null));
	}

	@Test
	public void messageTakesTheTrimmedBodyOrPrintsPlaceholders() throws Exception {
		// Body whitespace is trimmed: "  FR\n" becomes FR.
		assertEquals("France", use(new CountriesMessageTag(), null, "  FR\n"));
		// Without a key, a missing or blank body prints the placeholder around an empty key.
		assertEquals("??????", use(new CountriesMessageTag(), null, null));
		assertEquals("??????", use(new CountriesMessageTag(), null, " "));

		CountriesMessageTag unknown = new CountriesMessageTag();
		unknown.setKey("a<b");
		// An unknown key is wrapped in ??? and escaped when printed.
		assertEquals("???a&lt;b???", use(unknown, null, null));
		unknown = new CountriesMessageTag();
		unknown.setKey("a<b");
		unknown.setVar("name");
		unknown.setScope("request");
		// With var set nothing is printed; the stored value stays unescaped.
		assertEquals("", use(unknown, null, null));
		assertEquals("???a<b???", request.getAttribute("name"));
	}

	@Test
	public void messageHandlerReusedForAnotherBodyPrintsThatBodysCountry() throws Exception {
		CountriesMessageTag tag = new CountriesMessageTag();
		// The second use must not keep the first body's key.
		assertEquals("France", use(tag, null, "FR"));
		assertEquals("Spain", use(tag, null, "ES"));
	}

	// ------------------------------------------------------------------- select

	@Test
	public void selectListsAllCountriesByNameAfterItsBody() throws Exception {
		request.setParameter("code", "DE");
		CountriesSelectTag tag = new CountriesSelectTag();
		tag.setSelectedKey("${param.code}");
		// The body is printed before the generated options.
		String out = use(tag, null, "<option value=\"\"></option>");

		// The name defaults to country, and the options follow the body directly, one per line.
		assertTrue(out, out.startsWith("<select name=\"country\">\n<option value=\"\"></option><option value=\"AF\">Afghanistan</option>\n"));
		assertTrue(out.endsWith("</option>\n</select>\n"));
		assertTrue(out.contains("<option value=\"DE\" selected=\"selected\">Germany</option>\n"));
		// Splitting on selected= gives one more piece than there are matches, so this checks
		// exactly one preselected option.
		assertEquals(1, out.split("selected=").length - 1);
		List<String> names = new ArrayList<String>();
		// Only two-letter codes match, which skips the body's empty-value option.
		Matcher option = Pattern.compile("<option value=\"[A-Z]{2}\"[^>]*>([^<]*)</option>").matcher(out);
		while (option.find()) {
			names.add(option.group(1));
		}
		assertEquals(Locale.getISOCountries().length, names.size());
		List<String> sorted = new ArrayList<String>(names);
		Collections.sort(sorted);
		// Options are ordered by displayed name, not by code.
		assertEquals(sorted, names);
	}

	@Test
	public void selectEscapesItsAttributes() throws Exception {
		CountriesSelectTag tag = new CountriesSelectTag();
		tag.setName("a\"b");
		tag.setId("<i>");
		tag.setClassName("x&y");
		tag.setStyle("'s'");
		// Attributes come in the order name, id, class, style, with quotes, apostrophes, angle
		// brackets and ampersands escaped.
		assertTrue(use(tag, null, null).startsWith("<select name=\"a&#034;b\" id=\"&lt;i&gt;\" class=\"x&amp;y\" style=\"&#039;s&#039;\">\n"));
	}

	@Test
	public void selectPrefersSelectedKeyOverTheLocalesCountry() throws Exception {
		setJstlLocale(new Locale("es", "ES"));
		CountriesSelectTag tag = new CountriesSelectTag();
		tag.setSelectedKey("DE");
		String out = use(tag, null, null);
		assertTrue(out.contains("<option value=\"DE\" selected=\"selected\">"));
		// An explicit selectedKey overrides the JSTL locale's country ES.
		assertFalse(out.contains("<option value=\"ES\" selected"));

		setJstlLocale(new Locale("fr"));
		// A locale without a country preselects nothing.
		assertFalse(use(new CountriesSelectTag(), null, null).contains("selected"));
	}

	@Test
	public void selectHandlerReusedUnderAnotherLocaleOrParameterPreselectsThatCountry() throws Exception {
		CountriesSelectTag tag = new CountriesSelectTag();
		setJstlLocale(new Locale("es", "ES"));
		assertTrue(use(tag, null, null).contains("<option value=\"ES\" selected=\"selected\">"));
		setJstlLocale(Locale.FRANCE);
		String out = use(tag, null, null);
		// Preselection is recomputed on each use, not kept from the earlier locale.
		assertTrue(out.contains("<option value=\"FR\" selected=\"selected\">"));
		assertFalse(out.contains("<option value=\"ES\" selected"));

		// Reused with the same selectedKey expression, which the container need not set again.
		tag = new CountriesSelectTag();
		tag.setSelectedKey("${param.code}");
		request.setParameter("code", "DE");
		assertTrue(use(tag, null, null).contains("<option value=\"DE\" selected=\"selected\">"));
		request.setParameter("code", "IT");
		// The same expression is evaluated again on each use, so a changed parameter moves the
		// preselection.
		assertTrue(use(tag, null, null).contains("<option value=\"IT\" selected=\"selected\">"));
	}

	// ---------------------------------------------------- choice of the bundle

	@Test
	public void bundleComesFromAttributeParentJstlLocaleOrJvmDefault() throws Exception {
		CountriesSelectTag jvm = new CountriesSelectTag();
		assertFalse(use(jvm, null, null).contains("selected"));
		assertSame(countries, jvm.localizationContext.getResourceBundle());

		setJstlLocale(new Locale("es", "ES"));
		CountriesSelectTag jstl = new CountriesSelectTag();
		assertTrue(use(jstl, null, null).contains("<option value=\"ES\" selected=\"selected\">Spain</option>"));

		BundleTag parent = new BundleTag();
		parent.setPageContext(page);
		parent.setBasename(CountriesTagSupport.DEFAULT_BUNDLE_BASE_NAME);
		// doStartTag builds the BundleTag's localization context, which the child finds as its
		// parent.
		parent.doStartTag();
		CountriesSelectTag child = new CountriesSelectTag();
		use(child, parent, null);
		assertSame(parent.getLocalizationContext(), child.localizationContext);

		LocalizationContext france = new LocalizationContext(countries, Locale.FRANCE);
		page.setAttribute("france", france);
		CountriesSelectTag attribute = new CountriesSelectTag();
		attribute.setBundle("${france}");
		// The bundle attribute outranks the parent BundleTag: the France context preselects FR.
		assertTrue(use(attribute, parent, null).contains("<option value=\"FR\" selected=\"selected\">France</option>"));
		assertSame(france, attribute.localizationContext);
	}
}
