// Stand-in for the maker's documentation library (xlplatform.documentation): marks a type that the
// published API refers to (a DTO or enum it takes or returns).
package com.torrotro.xlplatform.documentation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PublicApiRef {
}
