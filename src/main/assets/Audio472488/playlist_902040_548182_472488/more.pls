[playlist]
File1=track2.wav
Title1=Track Two
Length1=1
File2=track3.wav
Title2=Track Three
Length2=1
NumberOfEntries=2
Version=2
