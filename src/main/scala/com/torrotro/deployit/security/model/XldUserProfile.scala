package com.torrotro.deployit.security.model

import java.util.Date

/** The profile of a user: names, email, whether he may log in, and whether the server's user store holds him (internal). */
case class XldUserProfile(username: String, analyticsEnabled: Boolean, credentials: Set[XldUserCredentials], fullName: String, email: String,
                          loginAllowed: Boolean, lastActive: Date, isInternal: Boolean, displayUsername: String)
