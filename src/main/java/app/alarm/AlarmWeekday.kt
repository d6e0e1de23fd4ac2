package app.alarm

/** The days an alarm repeats on, Monday first (the order the editor shows them in). */
enum class AlarmWeekday { MON, TUE, WED, THU, FRI, SAT, SUN }
