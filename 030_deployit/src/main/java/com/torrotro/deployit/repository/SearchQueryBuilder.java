/*
 * Turns a SearchParameters object into a JCR-SQL2 query over configuration items. build() first
 * collects conditions, and for CI-reference properties it also collects joins, in a fixed order:
 * parent, name, type, date, then properties. It then renders them into one statement, binds the
 * parameterised values and applies paging. The joins buffer, the conditions list and
 * nextSelectorId are per-instance state that build() fills, so an instance should be built only
 * once.
 */
package com.torrotro.deployit.repository;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchQueryBuilder {

	public static final String CI_SELECTOR_NAME = "ci";
	private static final String EQUALITY_OPERATOR = "=";
	private static final String LIKE_OPERATOR = "LIKE";
	private static final String NAME_IS_OPERATOR = "NAME_IS";
	private static final String NAME_LIKE_OPERATOR = "NAME_LIKE";
	private static final String ISCHILDNODE_OPERATOR = "ISCHILDNODE";

	/**
	 * Read only. It supplies every filter and the paging values.
	 */
	private final SearchParameters parameters;

	/**
	 * Holds the INNER JOIN clauses for CI-reference properties. They are appended straight after
	 * the FROM clause.
	 */
	private final StringBuilder joins;
	/**
	 * Kept in insertion order. That order drives the WHERE text, the bind loop and the "_property"
	 * + size parameter names.
	 */
	private final List<Condition> conditions;

	/**
	 * Numbers the join selectors so that each CI-reference property gets its own alias:
	 * referenced1, referenced2 and so on.
	 */
	private int nextSelectorId = 1;

	public SearchQueryBuilder(SearchParameters searchParameters) {
		this.parameters = searchParameters;
		this.joins = new StringBuilder();
		this.conditions = Lists.newArrayList();

		// Name and parent are spliced into the query text as quoted literals, not bound, so single
		// quotes are rejected here.
		Checks.checkArgument(searchParameters.name == null || !searchParameters.name.contains("'"), "Name [%s] contains a single quote (')", searchParameters.name);
		Checks.checkArgument(searchParameters.parent == null || !searchParameters.parent.contains("'"), "Parent [%s] contains a single quote (')", searchParameters.parent);
	}

	/**
	 * The statement is created only after all conditions exist, because its text and its bind
	 * names both come from the conditions list.
	 */
	public Query build(Session session) throws RepositoryException {
		createJoinsAndConditions();

		final QueryManager queryManager = session.getWorkspace().getQueryManager();
		final ValueFactory valueFactory = session.getValueFactory();

		Query query = queryManager.createQuery(constructQueryString(), Query.JCR_SQL2);

		// Values can only be bound after createQuery, once the $ placeholders are present in the
		// parsed statement.
		addBinds(valueFactory, query);
		addPagingInfo(query);

		logger.debug("JCR query built: {}", query.getStatement());

		return query;
	}

	/**
	 * The result has the form "SELECT ci.* FROM [deployit:configurationItem] AS ci <joins> WHERE
	 * (c1) AND (c2) ORDER BY NAME(ci)". Each condition brings its own parentheses, so the OR
	 * inside one condition cannot leak into the AND between conditions.
	 */
	private String constructQueryString() {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ").append(CI_SELECTOR_NAME).append(".* FROM [deployit:configurationItem] AS ").append(CI_SELECTOR_NAME);
		sb.append(joins.toString());
		if (!conditions.isEmpty()) {
			sb.append(" WHERE ");
			sb.append(Joiner.on(" AND ").join(Collections2.transform(conditions, new Function<Condition, String>() {
				@Override
				public String apply(Condition condition) {
					return condition.build();
				}
			})));
		}
		sb.append(" ORDER BY NAME(").append(CI_SELECTOR_NAME).append(")");

		logger.debug("Query string built: {}", sb.toString());

		return sb.toString();
	}

	/**
	 * Conditions with a null parameter (name and child-node tests) were written inline and have
	 * nothing to bind. For the rest, value i is bound as parameter + i. For example, a type plus
	 * two subtypes binds _configurationItemTypeName0, 1 and 2.
	 */
	private void addBinds(ValueFactory valueFactory, Query query) throws RepositoryException {
		for (Condition condition : conditions) {
			if (condition.parameter == null) {
				continue;
			}

			for (int i = 0; i < condition.values.length; i++) {

				Object obj = condition.values[i];
				Value value;
				if (obj instanceof String) {
					value = valueFactory.createValue((String) obj);
				} else if (obj instanceof Calendar) {
					value = valueFactory.createValue((Calendar) obj);
				} else {
					throw new IllegalArgumentException("Value of Condition is not a String or a Calendar but a " + obj.getClass().getName());
				}

				query.bindValue(condition.parameter + i, value);

				logger.debug("Bound {} to {}", condition.parameter + i, value.getString());
			}
		}
	}

	/**
	 * Paging applies only when resultsPerPage is positive, and page is treated as zero-based. For
	 * example, page 2 with 20 per page gives limit 20 and offset 40. The long cast is done before
	 * the multiply so the product cannot overflow an int.
	 */
	void addPagingInfo(Query query) {
		if (parameters.resultsPerPage > 0) {
			query.setLimit((long) parameters.resultsPerPage);
			query.setOffset(((long) parameters.page) * parameters.resultsPerPage);
		}
	}

	private void createJoinsAndConditions() {
		createConditionForParent();
		createConditionForName();
		createConditionForConfigurationItemTypeName();
		createConditionForDate();
		createConditionsForProperties();
	}

	/**
	 * Each matching type name becomes one value of a single equality condition: the requested type
	 * plus every subtype from DescriptorRegistry, joined by OR.
	 */
	private void createConditionForConfigurationItemTypeName() {
		if (parameters.type == null)
			return;

		List<String> typeNames = Lists.newArrayList();
		typeNames.add(parameters.type.toString());
		for (Type t : DescriptorRegistry.getSubtypes(parameters.type)) {
			typeNames.add(t.toString());
		}

		conditions.add(Condition.from(CI_SELECTOR_NAME, "$configuration.item.type", "_configurationItemTypeName", EQUALITY_OPERATOR, false, typeNames.toArray(new String[typeNames.size()])));
	}

	private void createConditionForParent() {
		if (Strings.nullToEmpty(parameters.parent).trim().isEmpty()) {
			return;
		}

		// A leading slash is added when missing, so "foo/bar" becomes ISCHILDNODE(ci,
		// ['/foo/bar']).
		String parent = Strings.nullToEmpty(parameters.parent);
		if (!parent.startsWith("/")) {
			parent = "/" + parent;
		}

		conditions.add(Condition.isChildNode(CI_SELECTOR_NAME, parent));
	}

	private void createConditionForName() {
		if (Strings.nullToEmpty(parameters.name).trim().isEmpty())
			return;

		// A % anywhere switches to a LIKE match on the lower-cased name. Otherwise the name must
		// equal the value exactly.
		if (parameters.name.contains("%")) {
			conditions.add(Condition.nameLike(CI_SELECTOR_NAME, parameters.name));
		} else {
			conditions.add(Condition.nameIs(CI_SELECTOR_NAME, parameters.name));
		}
	}

	private void createConditionForDate() {
		if (parameters.before != null) {
			// Matches items whose $lastModified is at or before the given value. The value is
			// bound as _before0.
			conditions.add(Condition.from(CI_SELECTOR_NAME, "$lastModified", "_before", "<=", parameters.before));
		}
	}

	private void createConditionsForProperties() {
		for (Map.Entry<String, String> entry : parameters.properties.entrySet()) {
			createConditionForProperty(entry.getKey(), entry.getValue());
		}
	}

	private void createConditionForProperty(String propertyName, String dynamicValue) {
		// the property name is written into the query text as a bracketed name, so closing brackets are not allowed
		Checks.checkArgument(propertyName != null && !propertyName.contains("]"), "Property name [%s] contains a closing bracket (])", propertyName);

		if (parameters.type != null) {
			// Property kinds are only known when a type is given and has a descriptor. Without
			// them, every property falls through to a plain match.
			Descriptor descriptor = DescriptorRegistry.getDescriptor(parameters.type);
			if (descriptor != null) {
				PropertyDescriptor pd = descriptor.getPropertyDescriptor(propertyName);
				if (pd != null && pd.getKind() == PropertyKind.CI) {
					// the referenced id is written into the query text, so quotes are not allowed
					Checks.checkArgument(!dynamicValue.contains("'"), "Value [%s] contains a single quote (')", dynamicValue);

					// A CI property stores a reference, so the referenced item is joined via
					// jcr:uuid and filtered by its own parent and name.
					String referencedSelector = "referenced" + nextSelectorId;

					// join on the referenced value
					joins.append(" INNER JOIN [deployit:configurationItem] AS ").append(referencedSelector).append(" ON ").append(CI_SELECTOR_NAME)
							.append(".[").append(propertyName).append("] = ").append(referencedSelector).append(".[jcr:uuid]");

					// filter on isChildNode and name
					int lastSlashIdx = dynamicValue.lastIndexOf('/');
					Preconditions.checkArgument(lastSlashIdx != -1, dynamicValue + " is a ID but does not contain a slash (/)");
					String parentPath = JcrPathHelper.getAbsolutePathFromId(dynamicValue.substring(0, lastSlashIdx));
					String name = dynamicValue.substring(lastSlashIdx + 1);
					conditions.add(Condition.isChildNode(referencedSelector, parentPath));
					conditions.add(Condition.nameIs(referencedSelector, name));

					// Only this branch returns early. Other kinds fall through to a plain value
					// match.
					nextSelectorId++;
					return;
				} else 	if (pd != null && (pd.getKind() == PropertyKind.SET_OF_CI || pd.getKind() == PropertyKind.LIST_OF_CI)) {
                    throw new IllegalArgumentException("Cannot query property " + pd + " because it is of type SET_OF_CIS");
                }
			}
		}

		// The conditions size makes each property's parameter name distinct, e.g. _property3,
		// bound as _property30.
		conditions.add(Condition.match(SearchQueryBuilder.CI_SELECTOR_NAME, propertyName, "_property" + conditions.size(), dynamicValue));
	}

	/**
	 * One parenthesised predicate with one OR branch per value. NAME_IS, NAME_LIKE and ISCHILDNODE
	 * put the value into the text itself. Every other operator renders a $parameter placeholder
	 * instead.
	 */
	private static class Condition {
		String selector;
		String field;
		String operator;
		/**
		 * Null for the inline operators, which is how addBinds knows to skip them.
		 */
		String parameter;
		Object[] values;
		boolean caseInsensitive;

		private static final String NAME_IS_FORMAT = "NAME(%s) = '%s'";
		private static final String NAME_LIKE_FORMAT = "LOWER(NAME(%s)) LIKE '%s'";
		private static final String ISCHILDNODE_FORMAT = "ISCHILDNODE(%s, ['%s'])";

		private static final String CASE_SENSITIVE = "%s.[%s] %s $%s";
		private static final String CASE_INSENSITIVE = "LOWER(%s.[%s]) %s $%s";

		String build() {
			StringBuilder sb = new StringBuilder();
			sb.append("(");
			for (int i = 0; i < values.length; i++) {
				if (i > 0) {
					sb.append(" OR ");
				}
				if (operator.equals(NAME_IS_OPERATOR)) {
					sb.append(String.format(NAME_IS_FORMAT, selector, values[i]));
				} else if (operator.equals(NAME_LIKE_OPERATOR)) {
					sb.append(String.format(NAME_LIKE_FORMAT, selector, values[i]));
				} else if (operator.equals(ISCHILDNODE_OPERATOR)) {
					sb.append(String.format(ISCHILDNODE_FORMAT, selector, values[i]));
				} else {
					// With caseInsensitive set, this gives e.g. "LOWER(ci.[host]) LIKE
					// $_property00". Without it, it gives "ci.[host] = $_property00".
					sb.append(String.format(caseInsensitive ? CASE_INSENSITIVE : CASE_SENSITIVE, selector, field, operator,  parameter + i));
				}
			}
			sb.append(")");
			return sb.toString();
		}

		static Condition match(String selector, String field, String propertyName, String dynamicValue) {
			String operator;
			boolean caseInsensitive;
			// A % makes this a case-insensitive LIKE, with the value lower-cased to match LOWER()
			// on the column. Otherwise it is an exact equality.
			if (dynamicValue.contains("%")) {
				operator = LIKE_OPERATOR;
				caseInsensitive = true;
				dynamicValue = dynamicValue.toLowerCase();
			} else {
				operator = EQUALITY_OPERATOR;
				caseInsensitive = false;
			}

			return Condition.from(selector, field, propertyName, operator, caseInsensitive, dynamicValue);

		}

		static Condition nameIs(String selector, String name) {
			return Condition.from(selector, null, null, NAME_IS_OPERATOR, false, name);
		}

		static Condition nameLike(String selector, String name) {
			return Condition.from(selector, null, null, NAME_LIKE_OPERATOR, false, name.toLowerCase());
		}

		static Condition isChildNode(String selector, String path) {
			return Condition.from(selector, null, null, ISCHILDNODE_OPERATOR, false, path);
		}

		static Condition from(String selector, String field, String parameter, String operator, Object value) {
			return Condition.from(selector, field, parameter, operator, false, value);
		}

		static Condition from(String selector, String field, String parameter, String operator, boolean caseInsensitive, Object... values) {
			Condition condition = new Condition();
			condition.selector = selector;
			condition.field = field;
			condition.parameter = parameter;
			condition.operator = operator;
			condition.caseInsensitive = caseInsensitive;
			condition.values = values;

			return condition;
		}
	}

	private static final Logger logger = LoggerFactory.getLogger(SearchQueryBuilder.class);
}
