package com.selmelor;

/**
 * Edits a student's registration details: the registration form, opened with the "studentId"
 * extra, fills itself from Students_Info/<studentId> and saves the fields back there.
 */
public class EditStudentInfoActivity extends RegisterStudentActivity {
}
