package org.cyberix.jpa;

import org.hibernate.dialect.PostgreSQL10Dialect;
import org.hibernate.dialect.function.SQLFunctionTemplate;
import org.hibernate.type.StandardBasicTypes;

/**
 * PostgreSQL dialect with the functions that the application's queries use.
 */
public class CyberixPostgreSQLDialect extends PostgreSQL10Dialect {

    /**
     * The template is filled in as text: ?2 and ?3 land inside quotes and ?4 after AS, so they
     * must be literal names.
     */
    public CyberixPostgreSQLDialect() {
        // booleanFromJson(cfValues, FIELD, valueKey, sqlType): cf_values->'FIELD'->0->>'valueKey'
        // cast to sqlType, or NULL where cf_values is NULL or empty.
        registerFunction("booleanFromJson", new SQLFunctionTemplate(StandardBasicTypes.BOOLEAN,
            "CAST(CAST(NULLIF(?1, '') AS jsonb)->'?2'->0->>'?3' AS ?4)"));
    }
}
