// Stand-in for the media player's analytics event time (outside library, not served): the moment an analytics event refers to.
package app.analytics;

public class AnalyticsTime {
}
