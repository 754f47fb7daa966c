// GreenMail's SSL servers (MailStandIn) need the JVM's own TLS provider, not Robolectric's Conscrypt.
@ConscryptMode(ConscryptMode.Mode.OFF)
package com.pribero;

import org.robolectric.annotation.ConscryptMode;
