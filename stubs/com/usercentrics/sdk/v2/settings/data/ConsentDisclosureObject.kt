// Stand-in for the Usercentrics consent SDK (not served): the disclosure type that
// app.consent.disclosure.DisclosureLookup names; nothing reads its members.
package com.usercentrics.sdk.v2.settings.data

class ConsentDisclosureObject
