/*
 * Carries the full generic type, a List of EmergencyNumber, so Jackson keeps the element type when
 * reading a list.
 */
package com.zendelix.showcase.api.viewmodel

import com.fasterxml.jackson.core.type.TypeReference

class EmergencyNumberListType :
    TypeReference<List<EmergencyCallViewModel.EmergencyNumber>>()
