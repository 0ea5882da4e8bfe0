package com.telriRen.gov.np

/** The tabs of the People app; [Router.openPeople] opens one. */
enum class PeopleTab { Find, Requests, Followers, Contacts }
